/*
 * Carries content handed to the app between components. Each instance describes one received file
 * by its Uri and an optional display name, while static fields hold the process-wide state of what
 * was received: the file list, a received flag, any received text and a notification action. The
 * static values persist until a setter changes them, and they are not synchronized.
 */
package de.renvino.webweaver.utility;

import android.net.Uri;

import java.util.ArrayList;

public class SharedData {
    private String fileName; // Dateiname für Shared Data
    private Uri fileUri;

    /**
     * Starts as null until setSharedDataList is called; the getter hands out this same list
     * object.
     */
    private static ArrayList<SharedData> sharedDataList; // Enthält die übergebenen Dateien
    private static boolean dataReceived; // Gibt an, ob Daten übergeben wurden
    private static String textReceived = ""; // Erhaltener Text
    private static int notificationAction; // Gespeicherte Notification Action

    /**
     * fileName stays null until setFileName is called.
     */
    public SharedData(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public static boolean isDataReceived() {
        return dataReceived;
    }

    public static void setDataReceived(boolean dataReceived) {
        SharedData.dataReceived = dataReceived;
    }

    public static String getTextReceived() {
        return textReceived;
    }

    public static void setTextReceived(String textReceived) {
        SharedData.textReceived = textReceived;
    }

    public static ArrayList<SharedData> getSharedDataList() {
        return sharedDataList;
    }

    public static void setSharedDataList(ArrayList<SharedData> sharedDataList) {
        SharedData.sharedDataList = sharedDataList;
    }

    public static int getNotificationAction() {
        return notificationAction;
    }

    public static void setNotificationAction(int notificationAction) {
        SharedData.notificationAction = notificationAction;
    }
}
