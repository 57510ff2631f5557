/*
 * Holds an alert controller and two views so that a later run() can pass the controller's A field
 * and both views to AlertController.c; nothing happens before run().
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertController;

public class AlertButtonRunnable implements Runnable {
    public final AlertController controller;
    public final View view;
    public final View view1;

    public AlertButtonRunnable(AlertController controller, View view, View view1) {
        this.controller = controller;
        this.view = view;
        this.view1 = view1;
    }

    @Override
    public void run() {
        AlertController.c(controller.A, view, view1);
    }
}
