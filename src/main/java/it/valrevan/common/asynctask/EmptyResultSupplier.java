/*
 * Default work for AsyncTaskDialogFragment: a shared, stateless zero-argument supplier that always
 * returns Unit, so a task with no work still completes with a non-null result.
 */
package it.valrevan.common.asynctask;

import unnamed.AbstractArityFunction;
import unnamed.Supplier;
import unnamed.Unit;

public final class EmptyResultSupplier extends AbstractArityFunction implements Supplier<Object> {

    public static final EmptyResultSupplier INSTANCE = new EmptyResultSupplier();

    public EmptyResultSupplier() {
        super(0);
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

}
