/*
 * Lets the user open or receive a PDF, previews its pages in a swipeable pager, and sends the
 * whole document, one page or a cropped render of a page to printing. A launch intent or the file
 * chooser sets pdfURI. A PreviewTaskPDF built with that URI then calls back afterPdfPreview, which
 * builds the page adapter, sizes the bottom sheet and shows the print button. What the print
 * button does follows an action code kept in AppSettings: 0 uses the system print path, 1 sends
 * the file to PrintService, 2 sends the current page, and 3 renders the page and opens the crop
 * screen. The radio group writes that code and actionBtnState mirrors it on screen. The seek bar
 * and the pager keep each other's position in step.
 */
package ru.a402d.paperang.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import ru.a402d.paperang.App;
import ru.a402d.paperang.AppSettings;
import ru.a402d.paperang.PrintService;
import ru.a402d.paperang.R;
import ru.a402d.printeradapter.PrintedPdfFileDocument;
import ru.a402d.utils.PdfPageFragment;
import ru.a402d.utils.PreviewPdfCallback;
import ru.a402d.utils.PreviewTaskPDF;

public class PdfActivity extends AppCompatActivity implements View.OnClickListener, PreviewPdfCallback, ViewPager.OnPageChangeListener {

    /**
     * Request code that onActivityResult uses to tell the chooser's result apart from the crop
     * screen's result.
     */
    private static final int FILE_SELECT_CODE = 555;
    /**
     * Taps that come within 800 ms of the last accepted tap are dropped by onClick, so a double
     * tap cannot start two print jobs or two renders.
     */
    private static final long MIN_CLICK_INTERVAL = 800L;
    private ImageView imgView;
    private AppSettings settings;
    /**
     * Pager index of the page last written to toprint.png, or -1 when none has been written.
     * PdfFileSelected resets it so a render from an earlier document is not reused for a new one.
     */
    private int curRenderPage = -1;

    /**
     * File name reported by the preview callback; used only to build the title.
     */
    String mFileName = "";

    /**
     * The current document. It can briefly hold a Parcelable that is not a Uri, until
     * PdfFileSelected turns it into one.
     */
    Parcelable pdfURI = null;
    ViewPager pager;
    MyFragmentPagerAdapter pagerAdapter;

    /**
     * The uptimeMillis value of the last accepted tap. Rejected taps do not update it.
     */
    private long mLastClickTime = 0L;

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the wait overlay whenever the activity comes back to the front, for example on
        // return from the crop screen opened by action 3.
        findViewById(R.id.splash_wait).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf);
        settings = new AppSettings();

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Button btnPrint = findViewById(R.id.btnPdfPrint);
        Button btnSelect = findViewById(R.id.btnPdfSelect);
        btnPrint.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        // Kept hidden until afterPdfPreview reports a loaded document, so the print actions never
        // run without one.
        btnPrint.setVisibility(View.GONE);

        imgView = findViewById(R.id.imageView);

        setTitle(getString(R.string.open_txt));
        pager = findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);

        SeekBar seekbar = findViewById(R.id.seekBar);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Keeps the last reported position so the pager jumps only once, when the thumb is
            // released, rather than on every drag step.
            private int lastprogress = 0;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pager.setCurrentItem(lastprogress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textCurrentPosition = findViewById(R.id.textCurrentPosition);
                // Progress counts from 0 but the label counts from 1, so progress 0 shows page 1.
                String tmp = String.format(getString(R.string.goto_to_pag_n), progress + 1);
                textCurrentPosition.setText(tmp);
                lastprogress = progress;
            }
        });

        RadioGroup radioGroup = findViewById(R.id.pdfBtnActionSelect);
        // Maps each radio button to its stored action code, 0 to 3, then refreshes the button
        // label. An unknown id leaves the setting unchanged.
        radioGroup.setOnCheckedChangeListener(
                (group, checkedId) -> {
                    if(checkedId == R.id.pdfBtnActionService){
                        settings.setPdfBtnAction(0);
                    }else if(checkedId == R.id.pdfBtnActionFile){
                        settings.setPdfBtnAction(1);
                    }else if(checkedId == R.id.pdfBtnActionPage){
                        settings.setPdfBtnAction(2);
                    }else if(checkedId == R.id.pdfBtnActionCrop){
                        settings.setPdfBtnAction(3);
                    }
                    actionBtnState();
                }
        );

        // Applies the saved action to the radios and the button label at startup. Checking a radio
        // here can fire the listener above, which writes back the same value.
        actionBtnState();



        // Must run before the check below, since it is what fills pdfURI from the launch intent.
        handleIntent();

        if (pdfURI != null) {
            PreviewTaskPDF prev = new PreviewTaskPDF(this, pdfURI);
            prev.execute();
        }
    }

    /**
     * Reads the document from the launch intent: VIEW takes the intent data, SEND and SENDTO take
     * EXTRA_STREAM, and any other action leaves pdfURI null. Errors, including out-of-memory, are
     * shown as messages instead of crashing onCreate.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        Bundle extras;
        try {

            String action = intent.getAction();

            // A launcher start brings no document, so pdfURI stays null.
            if (action == null || action.equals(Intent.ACTION_MAIN))
                return;

            if (action.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                // The intent data may be null. In that case pdfURI stays null and no preview
                // starts.
                pdfURI = uri;
                return;
            } else if ((action.equals(Intent.ACTION_SEND)) || (action.equals(Intent.ACTION_SENDTO))) {
                extras = intent.getExtras();
                if (extras == null) return;

                final Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                if (uri == null)
                    return;

                pdfURI = uri;
                return;
            }

        } catch (OutOfMemoryError | Exception e) {
            App.showError(e.getMessage());
        }

    }

    /**
     * Syncs the checked radio and the button label with the stored action. Only action 3 relabels
     * the button as crop, and a value outside 0 to 3 changes nothing.
     */
    private void actionBtnState(){

        switch (settings.getPdfBtnAction()){
            case 0:
                ((Button)findViewById(R.id.btnPdfPrint)).setText(R.string.btnTxtPrint);
                ((RadioButton) findViewById(R.id.pdfBtnActionService)).setChecked(true);
                break;
            case 1:
                ((Button)findViewById(R.id.btnPdfPrint)).setText(R.string.btnTxtPrint);
                ((RadioButton) findViewById(R.id.pdfBtnActionFile)).setChecked(true);
                break;
            case 2:
                ((Button)findViewById(R.id.btnPdfPrint)).setText(R.string.btnTxtPrint);
                ((RadioButton) findViewById(R.id.pdfBtnActionPage)).setChecked(true);
                break;
            case 3:
                ((Button)findViewById(R.id.btnPdfPrint)).setText(R.string.crop_image_menu_crop);
                ((RadioButton) findViewById(R.id.pdfBtnActionCrop)).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prnonly, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) { // Обработка нажатия на кнопку Home на ActionBar
            finish();
            return true;
        } else if (id == R.id.texttoprint) {
            // The menu print item always uses the system print path, whatever action is stored.
            doPrint();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Opens a chooser limited to openable PDFs. Its result arrives in onActivityResult with
     * FILE_SELECT_CODE. If no app can handle the request, an error asking for a file manager is
     * shown.
     */
    private void StartPdfChoice() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.open_bmp)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException e) {
            App.showError(getString(R.string.need_external_fm));

        }

    }

    /**
     * Resets the cached render, shows the placeholder image again and starts a new preview. A
     * Parcelable that is not a Uri is converted through its string form.
     */
    private void PdfFileSelected(Parcelable selectedPdfUri) {
        curRenderPage = -1;
        imgView.setVisibility(View.VISIBLE);
        pdfURI = selectedPdfUri;
        if (!(pdfURI instanceof Uri))
        { pdfURI = Uri.parse(selectedPdfUri.toString());  }

        PreviewTaskPDF prev = new PreviewTaskPDF(this, pdfURI);
        prev.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A missing result or a cancelled one is ignored for both request codes. A cancelled crop
        // therefore starts no print.
        if(data == null) { return; }

        if(resultCode != RESULT_OK){ return; }

        if (FILE_SELECT_CODE == requestCode) {
            PdfFileSelected(data.getData());
        }else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            Toast.makeText(this, getString(R.string.btnTxtPrint), Toast.LENGTH_SHORT).show();

            // The cropped image goes to PrintService as an image SEND, not as a PDF.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            Uri resultUri = result.getUri();

            Intent intent = new Intent(this, PrintService.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, resultUri);
            intent.setType("image/*");
            Objects.requireNonNull(App.getAppContext()).startService(intent);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onClick(View v) {
        // Example: a tap at 1000 ms is accepted; a tap at 1500 ms is dropped because 500 is less
        // than 800. The stored time stays 1000, so a tap at 1850 is accepted.
        if (SystemClock.uptimeMillis() - mLastClickTime < MIN_CLICK_INTERVAL)
            return;
        mLastClickTime = SystemClock.uptimeMillis();
        onSingleClick(v);
    }

    private void onSingleClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnPdfSelect) {
            StartPdfChoice();
        }else if (id == R.id.btnPdfPrint) {
            // The action is read at tap time, so changing the radio takes effect on the next tap
            // without reloading.
            switch (settings.getPdfBtnAction()){
                case 0:
                    doPrint();
                    break;
                case 1:
                    Toast.makeText(PdfActivity.this, getString(R.string.btnTxtPrint), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(PdfActivity.this, PrintService.class);
                    i.setAction(Intent.ACTION_VIEW);
                    // The print button stays hidden until afterPdfPreview, so pdfURI is set by
                    // the time this runs.
                    i.setDataAndType(Uri.parse(pdfURI.toString()), "application/pdf");
                    startService(i);
                    break;
                case 2:
                    Toast.makeText(PdfActivity.this, getString(R.string.btnTxtPrint), Toast.LENGTH_SHORT).show();
                    Intent ii = new Intent(PdfActivity.this, PrintService.class);
                    ii.setAction(Intent.ACTION_VIEW);
                    ii.setDataAndType(Uri.parse(pdfURI.toString()), "application/pdf");
                    // Passes the pager's page index, which counts from 0.
                    ii.putExtra("page", pager.getCurrentItem());
                    startService(ii);
                    break;
                case 3:
                    // The overlay is shown on the UI thread before the background work starts. It
                    // is hidden by onResume after the crop screen returns, or by the error handler
                    // below.
                    findViewById(R.id.splash_wait).setVisibility(View.VISIBLE);
                    final PdfActivity act = this;
                    // Rendering and the PNG write run off the main thread. curRenderPage is read
                    // and written from that background thread.
                    AsyncTask.execute(() -> {
                        try {
                            File f = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), "toprint.png");

                            // render the current page again only when it differs from the cached one
                            if (curRenderPage!=pager.getCurrentItem()) {

                                // Renders from the cached topreview.pdf, not from pdfURI.
                                File ff = new File(Objects.requireNonNull(App.getAppContext()).getCacheDir(), "topreview.pdf");

                                PdfRenderer pdfbmp = new PdfRenderer(
                                        ParcelFileDescriptor.open(ff, ParcelFileDescriptor.MODE_READ_ONLY));
                                PdfRenderer.Page pp = pdfbmp.openPage(pager.getCurrentItem());

                                Bitmap bmp;
                                try {
                                    // Renders at six times the page size. For example, a 595×842
                                    // page gives a 3570×5052 bitmap. If that allocation fails, it
                                    // falls back to three times, giving 1785×2526.
                                    bmp = Bitmap.createBitmap(pp.getWidth() * 6, pp.getHeight() * 6, Bitmap.Config.ARGB_8888);
                                } catch (OutOfMemoryError outOfMemoryError) {
                                    bmp = Bitmap.createBitmap(pp.getWidth() * 3, pp.getHeight() * 3, Bitmap.Config.ARGB_8888);
                                }
                                bmp.setHasAlpha(false);
                                // Paints the bitmap white first, so transparent parts of the page
                                // come out white in the print render and the PNG.
                                bmp.eraseColor(Color.WHITE);

                                pp.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                                // The page must be closed before its renderer; both are closed
                                // here before the file is written.
                                pp.close();
                                pdfbmp.close();

                                FileOutputStream fos = new FileOutputStream(f);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                // Recorded only after the PNG is fully written. If the render
                                // throws, the index is not updated and the next tap renders again.
                                curRenderPage =pager.getCurrentItem();

                            }

                            // Opens the crop screen on the PNG. Its result comes back to
                            // onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            CropImage.activity(Uri.fromFile(f))
                                    .setBorderCornerColor(ContextCompat.getColor(act, R.color.colorPrimaryDark))
                                    .start(act);

                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                                App.showToast("error : " + e.getMessage());
                                // This runs on a background thread, so hiding the overlay has to
                                // be posted to the UI thread.
                                act.runOnUiThread(() -> findViewById(R.id.splash_wait).setVisibility(View.GONE));
                            } catch (Exception exception) {
                                App.showToast("error : " + exception.getMessage());
                                exception.printStackTrace();
                            }
                        }
                    });
                    break;
            }
        }
    }


    /**
     * Sends the document to PrintedPdfFileDocument on a background thread, passing its URI string
     * and a job name built from the app name. Errors show up as toasts.
     */
    private void doPrint(){
        // A null pdfURI also fails this check and shows the not-selected message.
        if (pdfURI instanceof Uri) {
            final PdfActivity act = this;
            AsyncTask.execute(() -> {
                try {

                    String jobName = getString(R.string.app_name) + " Document";

                    PrintedPdfFileDocument pdf = new PrintedPdfFileDocument(
                            pdfURI.toString(), jobName);

                    pdf.print(act);

                } catch (Exception e) {
                    App.showToast("error : " + e.getMessage());
                    e.printStackTrace();
                }
            });
        } else {
            Toast.makeText(App.getAppContext(), getString(R.string.not_selected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Pager positions count from 0. For example, position 2 of 10 gives the title "[3/10]
        // name".
        int ppos = position + 1;
        String t = "[" + ppos + "/" + pagerAdapter.getCount() + "] " + ru.a402d.utils.File.getFileName(mFileName);
        setTitle(t);

        TextView textCurrentPosition = findViewById(R.id.textCurrentPosition);
        String tmp = String.format(getString(R.string.goto_to_pag_n), ppos);
        textCurrentPosition.setText(tmp);
        ((SeekBar) findViewById(R.id.seekBar)).setProgress(position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called by the preview task once the file name and page count are known. It rebuilds the
     * pager for the new document.
     */
    @Override
    public void afterPdfPreview(String fileName, int pagecount) {
        // Detaches the old adapter first, so page fragments from a previous document are dropped
        // before the new count applies.
        pagerAdapter = null;
        pager.setAdapter(null);
        // With this behavior, only the page on screen has its fragment resumed.
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.setCount(pagecount); // установка требуемого количества вкладок
        pager.setAdapter(pagerAdapter);
        mFileName = fileName;
        String t = "[1/" + pagecount + "] " + ru.a402d.utils.File.getFileName(mFileName);
        setTitle(t);

        TextView textCurrentPosition = findViewById(R.id.textCurrentPosition);
        String tmp = String.format(getString(R.string.goto_to_pag_n), 1);
        textCurrentPosition.setText(tmp);
        ((SeekBar) findViewById(R.id.seekBar)).setMax(pagecount - 1);
        findViewById(R.id.btnPdfPrint).setVisibility(View.VISIBLE);
        findViewById(R.id.imageViewBottomSwipe).setVisibility(View.VISIBLE);

        ConstraintLayout cl = findViewById(R.id.bottom_sheet);
        BottomSheetBehavior<ConstraintLayout> behavior = BottomSheetBehavior.from(cl);
        // Converts 52 dp to pixels: densityDpi / 160 is the scale, so at 480 dpi the peek height
        // is 3 × 52 = 156 px.
        behavior.setPeekHeight((int) ((getResources().getDisplayMetrics().densityDpi / 160f) * 52));

        imgView.setVisibility(View.GONE);

        ViewGroup.LayoutParams layoutParams =
                cl.getLayoutParams();
        layoutParams.height =
                (int) (getResources().getDisplayMetrics().densityDpi / 160f * 300);
        cl.setLayoutParams(layoutParams);
    }


    @Override
    public ContentResolver _getContentResolver() {
        return getContentResolver();
    }


    /**
     * Builds a PdfPageFragment for each page index. The count stays 0, so the pager is empty,
     * until setCount is called.
     */
    private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private int pageCount = 0;

        MyFragmentPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return PdfPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        void setCount(int pageCount) {
            this.pageCount = pageCount;
            // Tells the pager to read the count again so the new page total takes effect.
            notifyDataSetChanged();
        }
    }


}
