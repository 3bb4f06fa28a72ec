/*
 * Passes the launch intent, after Data.preparePrintData has processed it, to PrintService, then
 * closes at once. A toast appears on entry, and any error is shown as a message.
 */
package ru.a402d.paperang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.a402d.paperang.App;
import ru.a402d.paperang.PrintService;
import ru.a402d.utils.Data;

public class PrintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.showToast("PrintActivity called");

        try {

            Intent intent = getIntent();
            // Points the incoming intent at the service class.
            intent.setClass(this, PrintService.class);
            startService(Data.preparePrintData(intent));

        }catch (Exception e){
            App.showError(e.getMessage());
        }

        this.finish();

    }
}
