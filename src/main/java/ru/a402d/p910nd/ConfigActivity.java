/*
 * Screen for sharing the printer over the network: it switches the listening service on and off
 * and edits the stored port, receive mode, text encoding, code page and print width. onCreate
 * wires the listeners once, while onResume reloads every control from Settings each time the
 * screen returns. Each control writes straight through to Settings, whose setters store only
 * changed values. The mode radio group also shows just the cards that belong to the chosen mode.
 */
package ru.a402d.p910nd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import java.util.Locale;

import ru.a402d.paperang.App;
import ru.a402d.paperang.R;
import ru.a402d.paperang.activity.SettingsActivity;

public class ConfigActivity extends AppCompatActivity {
    private SwitchCompat sw_run;
    /**
     * Built once in onCreate and the only copy this screen writes, so its cached values stay in
     * step with the controls.
     */
    private Settings settings;
    private Spinner spinnerPort;
    private CardView cardEncode;
    private Spinner spinnerEncode;

    private CardView cardCodepage;
    private Spinner spinnerCodePage;

    private CardView cardWidth;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_p9100_config);
        setTitle("Share the printer over a network");
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }


        settings = new Settings();
        sw_run = findViewById(R.id.serviceRun);
        // Flips the stored flag, and Settings then sends the start or stop intent to the service.
        // setChecked in onResume does not fire this click listener, so reloading the switch does
        // not restart the service.
        sw_run.setOnClickListener(v -> settings.setService9100(!settings.isService9100()));

        RadioGroup group = findViewById(R.id.radioMode9100);
        // The cards are looked up further down, but this lambda runs only on a later check change,
        // by which time they are assigned. Checking a button from onResume also lands here, and
        // setMode then sees the same value and skips the write.
        group.setOnCheckedChangeListener((radioGroup, i) -> {
            // Hide everything first, so that after a mode switch only the virtual mode's code page
            // and width cards, or the text mode's encoding card, stay visible.
            cardEncode.setVisibility(View.GONE);
            cardCodepage.setVisibility(View.GONE);
            cardWidth.setVisibility(View.GONE);

            if (i == R.id.radio9100pdf) {
                settings.setMode(Settings.MODE_PDF);

            } else if (i == R.id.radio9100raw) {
                settings.setMode(Settings.MODE_RAW);

            } else if (i == R.id.radio9100virtual) {
                settings.setMode(Settings.MODE_VIRTUAL);
                cardCodepage.setVisibility(View.VISIBLE);
                cardWidth.setVisibility(View.VISIBLE);

            } else if (i == R.id.radio9100text) {
                settings.setMode(Settings.MODE_TXT);
                cardEncode.setVisibility(View.VISIBLE);
            }
        });


        spinnerPort = findViewById(R.id.portSpinner);

        cardEncode = findViewById(R.id.cardEncode);
        spinnerEncode = findViewById(R.id.encodeSpinner);

        cardCodepage = findViewById(R.id.cardCodePage);
        spinnerCodePage = findViewById(R.id.codepageSpinner);

        cardWidth = findViewById(R.id.cardWidth);

        findViewById(R.id.saveGraphics).setOnClickListener(view -> {
            final EditText edittext = findViewById(R.id.editPixelsWidth);
            try {
                // Non-numeric text throws NumberFormatException and reaches the wrong-input toast.
                // A number outside 128 to 2000 is refused inside setWidth, which shows its own
                // toast.
                settings.setWidth(Integer.parseInt(edittext.getText().toString()));
                Toast.makeText(context, R.string.Saved, Toast.LENGTH_SHORT).show();
                App.hideKeyboard(edittext, (AppCompatActivity) context);
            } catch (Exception e) {
                Toast.makeText(context, R.string.wrong_input, Toast.LENGTH_LONG).show();
            }
        });


        // The preset buttons only fill the text field; nothing is stored until the save button is
        // pressed.
        findViewById(R.id.radioWidth384).setOnClickListener(view -> {
                    final EditText edittext = findViewById(R.id.editPixelsWidth);
                    edittext.setText(String.format(Locale.ENGLISH, "%d", 384));
                }
        );

        findViewById(R.id.radioWidth576).setOnClickListener(view -> {
                    final EditText edittext = findViewById(R.id.editPixelsWidth);
                    edittext.setText(String.format(Locale.ENGLISH, "%d", 576));
                }
        );


    }

    @Override
    protected void onResume() {
        super.onResume();

        sw_run.setChecked(settings.isService9100());

        // Mirrors the radio listener so the cards match the stored mode, because checking a button
        // that is already checked fires no change event.
        cardEncode.setVisibility(View.GONE);
        cardCodepage.setVisibility(View.GONE);
        cardWidth.setVisibility(View.GONE);
        switch (settings.getMode()) {

            case Settings.MODE_RAW: {
                ((RadioButton) findViewById(R.id.radio9100raw)).setChecked(true);
                break;
            }
            case Settings.MODE_TXT: {
                ((RadioButton) findViewById(R.id.radio9100text)).setChecked(true);
                cardEncode.setVisibility(View.VISIBLE);
                break;
            }
            case Settings.MODE_VIRTUAL: {
                ((RadioButton) findViewById(R.id.radio9100virtual)).setChecked(true);
                cardWidth.setVisibility(View.VISIBLE);
                cardCodepage.setVisibility(View.VISIBLE);
                break;
            }
            case Settings.MODE_PDF: {
                ((RadioButton) findViewById(R.id.radio9100pdf)).setChecked(true);
                break;
            }

        }


        // Adapters and listeners are rebuilt on every resume so the controls reflect the stored
        // values.
        final ArrayAdapter<String> portAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Settings.getPortList());
        portAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);


        spinnerPort.setAdapter(portAdapter);
        // Ports are spaced by two, so the index is the offset divided by two: 9106 gives (9106 -
        // 9100) / 2 = 3, the fourth list entry.
        spinnerPort.setSelection((settings.getPort() - 9100) / 2);
        spinnerPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Inverse of the selection formula: position 2 becomes 9100 + 2 * 2 = 9104. A
                // Server that is already listening keeps the port its own Settings read when it
                // was built.
                settings.setPort(9100 + position * 2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        final ArrayAdapter<String> encodeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Settings.getEncodeList());
        encodeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spinnerEncode.setAdapter(encodeAdapter);
        // getPosition matches the stored name exactly against the list entries, so the case of
        // each entry matters.
        spinnerEncode.setSelection(encodeAdapter.getPosition(settings.getEncode()));
        spinnerEncode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String item = adapterView.getSelectedItem().toString();
                settings.setEncode(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        final ArrayAdapter<String> codePageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Settings.getCodePagesList());
        codePageAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spinnerCodePage.setAdapter(codePageAdapter);
        spinnerCodePage.setSelection(codePageAdapter.getPosition(settings.getCodepage()));
        spinnerCodePage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String item = adapterView.getSelectedItem().toString();
                settings.setCodepage(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        int width = settings.getWidth();
        final EditText edittext = findViewById(R.id.editPixelsWidth);
        edittext.setText(String.format(Locale.ENGLISH, "%d", width));
        // Only the two preset widths have radio buttons; any other stored width appears only in
        // the text field.
        switch (width) {
            case 384:
                ((RadioButton) findViewById(R.id.radioWidth384)).setChecked(true);
                break;
            case 576:
                ((RadioButton) findViewById(R.id.radioWidth576)).setChecked(true);
            default:
                break;
        }

        // drop focus from the currently focused view
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {


                // Up navigation explicitly opens the settings screen without an animation and
                // finishes this one.
                Intent intent_menu = new Intent(this, SettingsActivity.class);
                intent_menu.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent_menu);
                this.finish();

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Back only closes the screen; unlike the Up button it opens nothing.
        this.finish();
    }


}
