package jalvivia.sdk.transport;

import android.content.Context;

import jalvivia.sdk.profiles.InterfacePrinterProfile;

// Общий интерфейс для всех вспомогательных методов
public interface Transport {

    /**
     * Подключение драйвера с callback. Функции данного интерфейса позволяют понимать драйверу
     * что происходило во время работы Transport. Это позволяет выводить ошибки на экран
     */
    interface CallBack {

        void transportMessage(String s);    // можно выводить сообщения от имени транспорта

        void transportError(String s);    // ошибки

        /**
         * PrintToFile checks this together with isError() before opening the viewer.
         */
        boolean isCancelled();  // проверка: пользователь отменил операцию?

        boolean isError();      // проверка: произошла ошибка?

        /**
         * Bt and PrintToFile use this context directly, so a null context throws.
         */
        Context getContext();   // Контекст

        InterfacePrinterProfile getPrinterProfile();

        /**
         * Bt passes only the bytes actually written in each chunk; PrintToFile passes each
         * non-empty buffer.
         */
        void sentToDevice(byte[] buffer); // отправка байт в принтер для логирования

        /**
         * Bt calls this from its own reader thread, not the thread that called write().
         */
        void receiveFromDevice(byte[] buffer); // прием байтов из принтера

    }

    // отдаем callback в драйвер.
    void injectDriver(CallBack callBack);

    /**
     * Записать выводимые данные в поток (сокет)
     *
     * @param buffer данные к отпраке
     * @return "ok" или сообщение об ошибке
     */
    String write(byte[] buffer);

    /**
     * Подключение
     *
     * @return "ok" или сообщение об ошибке
     */
    String connect();

    /**
     * Закрыть соединение
     */
    void disconnect();


}
