package com.branerix.spreadsheet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public final class SpreadsheetIntegrationMain {

    /**
     * Loaded by name at runtime, so this class has no compile-time link to the main class and can
     * still start and check the version before that class is resolved.
     */
    private static final String MAIN_CLASS = "com.branerix.spreadsheet.SpreadsheetIntegrationMain6";
    private static final String WRITING_FINISHED_METHOD = "writingToStreamFinished";
    private static final String ERROR_MESSAGE = "Internal error: %s";

    /** Private constructor, since it is not need for util classes. */
    private SpreadsheetIntegrationMain() {

    }

    /**
     * Starts the application. If the installed Java version is 6 or higher, the main class
     * (com.branerix.spreadsheet.SpreadsheetIntegrationMain6) is loaded and its main method is invoked;
     * otherwise a message asking to install Java 6 is printed.
     * @param args
     *      Arguments.
     */
    public static void main(String[] args) {
        // Any failure to find or run the main class is printed here and never rethrown. The args
        // array is passed wrapped in an Object array, so invoke hands it over as the single
        // String[] parameter.
        try {
            // Obtain the Java version, by which to process.
            BigDecimal currentJavaSpecVersion = new BigDecimal(System.getProperty("java.specification.version"));
            // The version is compared as a decimal number: "1.5" is below 1.6 and gets the
            // message, while "1.8" or "11" are above it. A non-numeric property value makes the
            // BigDecimal constructor throw, and that is reported through printError.
            if (currentJavaSpecVersion.compareTo(new BigDecimal("1.6")) < 0) {
                // The required Java version is 6 or higher.
                System.out.println("Your Java version is too old. Please install Java 6.");
            } else {
                // Get the main class.
                Class<?> javaClass = Class.forName(MAIN_CLASS);
                // Get the main method.
                Method mainMethod = javaClass.getMethod("main", String[].class);
                // Invoke the main method.
                mainMethod.invoke(null, new Object[]{args});
            }
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Invokes the method writingToStreamFinished in the main class.
     * @param waitForMainThread
     *      Wait mode passed to the main class.
     * @param applicationId
     *      The identifier of the caller application.
     */
    public static void writingToStreamFinished(int waitForMainThread, String applicationId) {
        // The parameter types must match the target overload exactly. If the main class lacks it,
        // NoSuchMethodException is printed rather than thrown to the caller.
        try {
            // Get the main class.
            Class<?> mainClass = Class.forName(MAIN_CLASS);
            // Get the writingToStreamFinished method.
            Method method = mainClass.getMethod(WRITING_FINISHED_METHOD, int.class, String.class);
            // Invoke the writingToStreamFinished method.
            method.invoke(null, waitForMainThread, applicationId);
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Invokes the method writingToStreamFinished in the main class.
     * @param waitForMainThread
     *      Wait mode passed to the main class.
     */
    public static void writingToStreamFinished(int waitForMainThread) {
        try {
            // Get the main class.
            Class<?> mainClass = Class.forName(MAIN_CLASS);
            // Get the writingToStreamFinished method.
            Method method = mainClass.getMethod(WRITING_FINISHED_METHOD, int.class);
            // Invoke the writingToStreamFinished method.
            method.invoke(null, waitForMainThread);
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Invokes the method writingToStreamFinished in the main class.
     * @param waitForMainThread
     *      True or false
     */
    public static void writingToStreamFinished(boolean waitForMainThread) {
        try {
            // Get the main class.
            Class<?> mainClass = Class.forName(MAIN_CLASS);
            // Get the writingToStreamFinished method.
            Method method = mainClass.getMethod(WRITING_FINISHED_METHOD, boolean.class);
            // Invoke the writingToStreamFinished method.
            method.invoke(null, waitForMainThread);
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Invokes the method writingToStreamFinished in the main class.
     * @param waitForMainThread
     *      True or false.
     * @param applicationId
     *      The identifier of the caller application.
     */
    public static void writingToStreamFinished(boolean waitForMainThread, String applicationId) {
        try {
            // Get the main class.
            Class<?> mainClass = Class.forName(MAIN_CLASS);
            // Get the writingToStreamFinished method.
            Method method = mainClass.getMethod(WRITING_FINISHED_METHOD, boolean.class, String.class);
            // Invoke the writingToStreamFinished method.
            method.invoke(null, waitForMainThread, applicationId);
        } catch (Exception e) {
            printError(e);
        }
    }

    /**
     * Shows an error.
     * @param exception
     *      The exception.
     */
    public static void printError(Exception exception) {
        String message = exception.getMessage();
        // Method.invoke wraps anything the target throws, so the message of the wrapped exception
        // is shown instead.
        if (exception instanceof InvocationTargetException) {
            InvocationTargetException ie = (InvocationTargetException) exception;
            Throwable targetException = ie.getTargetException();
            if (targetException != null) {
                message = targetException.getMessage();
            }
        }
        // A null message is printed as "Internal error: null".
        System.out.println(String.format(ERROR_MESSAGE, message));
    }

}
