/*
 * A pager page that shows one PDF page. newInstance stores the page number in the fragment
 * arguments, and onCreateView builds a white, fit-centred ImageView and starts a RenderPagePDF
 * task for that page. setPreview puts a rendered bitmap into the view.
 */
package ru.a402d.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * One page of the PDF in PdfActivity's pager: shows the page that RenderPagePDF renders from
 * cache/topreview.pdf.
 */
public class PdfPageFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    private ImageView imageView;

    public static PdfPageFragment newInstance(int page) {
        PdfPageFragment fragment = new PdfPageFragment();
        Bundle args = new Bundle();
        // Stored as an argument rather than a field because the system re-creates fragments with
        // the empty constructor and restores only their arguments.
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.WHITE);
        // The view exists before the task starts, so setPreview has an ImageView to fill; each new
        // view starts its own render.
        new RenderPagePDF(this, requireArguments().getInt(ARG_PAGE)).execute();
        return imageView;
    }

    public void setPreview(Bitmap bitmap) {
        // Needs onCreateView to have run, since imageView is assigned there.
        imageView.setImageBitmap(bitmap);
    }
}
