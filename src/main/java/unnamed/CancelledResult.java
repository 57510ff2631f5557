/*
 * Immutable pair of a result value and the callback to run if that result is cancelled, with
 * equality, hashing and printing defined over both fields.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CancelledResult {
    public final Object result;
    public final Function1<Throwable, Unit> onCancellation;

    public CancelledResult(Object obj, Function1<? super Throwable, Unit> onCancellation) {
        this.result = obj;
        // The cast only narrows the declared wildcard; a function accepting any supertype of
        // Throwable can also accept a Throwable.
        this.onCancellation = (Function1<Throwable, Unit>) onCancellation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CancelledResult)) {
            return false;
        }
        CancelledResult other = (CancelledResult) obj;
        if (Intrinsics.areEqual(this.result, other.result) && Intrinsics.areEqual(this.onCancellation, other.onCancellation)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int resultHash;
        Object obj = this.result;
        int cancellationHash = 0;
        if (obj != null) {
            resultHash = obj.hashCode();
        } else {
            resultHash = 0;
        }
        // Combines the two hashes as 31 * resultHash + cancellationHash, with a null field
        // counting as 0; for example, a null result and a callback hashing to 7 give 7.
        int scaledHash = resultHash * 31;
        Function1<Throwable, Unit> function = this.onCancellation;
        if (function != null) {
            cancellationHash = function.hashCode();
        }
        return scaledHash + cancellationHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Printed under the label CompletedWithCancellation rather than the class name.
        sb.append("CompletedWithCancellation(result=");
        sb.append(this.result);
        sb.append(", onCancellation=");
        sb.append(this.onCancellation);
        sb.append(")");
        return sb.toString();
    }
}
