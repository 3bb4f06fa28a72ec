/*
 * Reports one printer to the print framework each time discovery starts, built fresh from the
 * saved AppSettings. Its status is unavailable when the stored MAC string matches the literal it
 * is compared with, and idle otherwise. The capabilities list eleven media sizes, one 72 dpi
 * resolution, colour and monochrome, and half-inch minimum margins. Most roll widths are derived
 * from the saved dots per line. The saved page size and colour mode, which PrnService writes back
 * after each job, pick the defaults. The other session callbacks do nothing.
 */
package ru.a402d.printservice;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.util.ArrayList;
import java.util.List;

import ru.a402d.paperang.AppSettings;

class MyPrinterDiscoverySession extends PrinterDiscoverySession {
    private final PrintService mPrintService;

    MyPrinterDiscoverySession(PrintService service) {
        mPrintService = service;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        AppSettings appSettings = new AppSettings();
        final int graphics_mode_prn = appSettings.getGraphics_mode_prn();
        final String paper_size = appSettings.get_page_size();
        // Multiplying by 8 and dividing by 8 returns the saved value unless the product overflows.
        // For example, 384 becomes 3072, then 384 again. Values below 144 are raised to 144.
        int dots = appSettings.getDots_per_line() * 8;
        dots = dots / 8;
        if (dots < 144) dots = 144;
        final String printerName = "PRN-PAPERANG";
        final String printerId = "PrinterPAPERANG";
        int printer_status = appSettings.get_mac().equals("00:00:00:00:00:00") ? PrinterInfo.STATUS_UNAVAILABLE : PrinterInfo.STATUS_IDLE;
        final List<PrinterInfo> printers = new ArrayList<>();
        final PrinterId localPrinterId = mPrintService.generatePrinterId(printerId);
        final PrinterInfo.Builder builder = new PrinterInfo.Builder(
                localPrinterId, printerName, printer_status);
        final PrinterCapabilitiesInfo.Builder priBuilder = new PrinterCapabilitiesInfo.Builder(
                localPrinterId);
        // The value is 0 when the saved size is one of the listed IDs and 1 otherwise. A value of
        // 1 makes Paper_Roll the default below.
        int custom_paper_size = paper_size.equals("Paper_Roll") || paper_size.equals("Paper_Roll_Long") || paper_size.equals("Paper_Roll_not_cut") || paper_size.equals("for_A4") || paper_size.equals("for_LETTER") || paper_size.equals("for_LEGAL") || paper_size.equals("for_ROC_16K") || paper_size.equals("for_JIS_B4") || paper_size.equals("for_photos") || paper_size.equals("for_photos_not_cut") || paper_size.equals("for_square") || paper_size.equals("58mm_Roll") || paper_size.equals("80mm_Roll") || paper_size.equals("110mm_Roll") || paper_size.equals("for_square_not_cut") ? 0 : 1;
        int height = 6000;
        // This is the printable width in mils at 72 dots per inch, plus 13. For example, 384 dots
        // gives 384000 / 72 + 13 ≈ 5346.3, and the minimum of 144 dots gives 2013.
        final double inch100 = (double) dots * 1000 / 72 + 13;
        // MediaSize takes width and height in mils. Sizes that are cut add 1000 mils (one inch) to
        // both sides, while the not_cut variants use the bare width. With 384 dots, Paper_Roll is
        // 6346 by 12488 mils, and Paper_Roll_not_cut is 5346 by 11488.
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("Paper_Roll", "Paper 4 Roll", (int) inch100 + 1000, height * 2 + 488), paper_size.equals("Paper_Roll") || custom_paper_size == 1);
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("Paper_Roll_Long", "Paper 4 Roll Long", (int) inch100 + 1000, (int) (inch100 * 4) + 1000), paper_size.equals("Paper_Roll_Long"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("Paper_Roll_not_cut", "Paper Roll not cut", (int) inch100, height * 2 - 512), paper_size.equals("Paper_Roll_not_cut"));
        // The height keeps the A4 ratio of 297 to 210. With 384 dots that is 5346.3 × 297 / 210 ≈
        // 7561, then 8561 after the added inch.
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("for_A4", "for A4", (int) inch100 + 1000, (int) (inch100 * 297 / 210) + 1000), paper_size.equals("for_A4"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("for_photos", "for photos", (int) inch100 + 1000, (int) (inch100 * 4 / 3) + 1000), paper_size.equals("for_photos"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("for_photos_not_cut", "for photos not cut", (int) inch100, (int) (inch100 * 4 / 3)), paper_size.equals("for_photos_not_cut"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("for_square", "for square", (int) inch100 + 1000, (int) inch100 + 1000), paper_size.equals("for_square"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("for_square_not_cut", "for square not cut", (int) inch100, (int) inch100), paper_size.equals("for_square_not_cut"));
        // The three fixed roll sizes do not depend on dots per line.
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("58mm_Roll", "Paper 1 Roll", 3000, 6000), paper_size.equals("58mm_Roll"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("80mm_Roll", "Paper 2 Roll", 4000, 12000), paper_size.equals("80mm_Roll"));
        priBuilder.addMediaSize(new PrintAttributes.MediaSize("110mm_Roll", "Paper 3 Roll", 5000, 12000), paper_size.equals("110mm_Roll"));
        // This is the only resolution offered, at 72 dpi so one point equals one dot. That matches
        // the 72 used for inch100.
        priBuilder.addResolution(new PrintAttributes.Resolution("Default", "72dpi: 1pt=1dot", 72, 72), true);
        // The default must be one of the supported modes.
        int ColorMode = PrintAttributes.COLOR_MODE_MONOCHROME;
        // A stored value of 1 makes colour the default, and any other value makes monochrome the
        // default.
        if (graphics_mode_prn == 1) { // Цвет
            ColorMode = PrintAttributes.COLOR_MODE_COLOR;
        } else {
            ColorMode = PrintAttributes.COLOR_MODE_MONOCHROME; // Черно-белый
        }
        // COLOR_MODE_MONOCHROME is 1 and COLOR_MODE_COLOR is 2, so the sum equals their bitwise OR
        // and both modes are offered.
        priBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR + PrintAttributes.COLOR_MODE_MONOCHROME, ColorMode);
        // 500 mils is half an inch on each side.
        priBuilder.setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500));
        builder.setCapabilities(priBuilder.build());
        final PrinterInfo defaultPrinter = builder.build();
        printers.add(defaultPrinter);
        // The printer ID comes from a fixed local ID, so every discovery run reports the same
        // printer.
        addPrinters(printers);
    }

    /**
     * None of the remaining callbacks track, validate or release anything.
     */
    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
    }

    @Override
    public void onDestroy() {
    }
}
