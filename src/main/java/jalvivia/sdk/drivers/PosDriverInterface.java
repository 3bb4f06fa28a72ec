package jalvivia.sdk.drivers;

import android.graphics.Bitmap;

import jalvivia.api.attributes.AttributesImage;
import jalvivia.api.attributes.AttributesString;
import jalvivia.api.command.CommandBarcode;
import jalvivia.api.command.CommandDrawLine;
import jalvivia.api.command.CommandLeftRightText;
import jalvivia.api.command.CommandQRcode;
import jalvivia.sdk.transport.Transport;

/**
 * A printer driver: turns print commands into the printer's bytes and hands them to a Transport,
 * which reports back to it as its CallBack.
 */
public interface PosDriverInterface extends Transport.CallBack {

    /**
     * The job that runs the driver: it gets the bytes that go to and come from the printer, the
     * progress messages and the errors, and tells whether the user cancelled.
     */
    interface TaskForTransport {

        void sentToDevice(byte[] buffer);

        void receiveFromDevice(byte[] buffer);

        void deviceProgress(String message);

        void deviceError(String error);

        boolean isCancelled();
    }

    void interactiveTask(TaskForTransport job);

    void printImage(Bitmap bitmap, AttributesImage attributesImage);

    void text(String text, AttributesString attributesString);

    void text_as_image(String text, AttributesString attributesString);

    void bytes(byte[] data);

    void barcode(CommandBarcode command);

    void qrcode(CommandQRcode command);

    void drawCharLine(CommandDrawLine command);

    void leftRight(CommandLeftRightText command);

    void clearBuf();

    void resetError();

    String getErrorMessage();
}
