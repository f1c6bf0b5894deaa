package com.nordenia.leaplibrary.commons.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

/**
 * Gives a per-installation identifier, plus fixed or Build-based strings that describe the device.
 */
public class DeviceInformation {

    private final static String INSTALLATION = "INSTALLATION";
    private static String deviceId = null;

    /**
     * Obtiene el identificador único
     * @param context
     * @return
     */
    public synchronized static String getDeviceId(Context context) {
        // The id is cached in a static field after the first successful call. The method is
        // synchronized so that concurrent first calls create and read the file only once.
        if (deviceId == null) {
            File installation = new File(context.getFilesDir(),
                    INSTALLATION);
            try {
                // The file is written only when it is absent, so the id stays the same across
                // launches until app data is cleared.
                if (!installation.exists())
                    writeInstallationFile(context,installation);
                deviceId = readInstallationFile(installation);
            } catch (Exception e) {
                // Any I/O or system service failure is rethrown unchecked. deviceId then stays
                // null, so the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return deviceId;
    }

    private static String readInstallationFile(File installation)
            throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, which holds only the id written by writeInstallationFile.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(Context context, File installation)
            throws IOException {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        String tmDevice,wlanMac,id;
        UUID uuid = null;

        // A device id made only of zeros, such as "000000000000000", counts as missing and falls
        // through to the MAC.
        tmDevice = telephonyManager.getDeviceId();

        // intenta el id del dispositivo (android.permission.READ_PHONE_STATE)
        if ((tmDevice == null) || (tmDevice.replace("0", "").length() == 0)){

            // intenta la MAC (android.permission.ACCESS_WIFI_STATE)
            wlanMac = wifiManager.getConnectionInfo().getMacAddress();
            // A null MAC gives a random UUID, so that id exists only in the stored file.
            if (wlanMac == null) {
                // genera un id aleatario para guardarlo en el almacenamiento
                uuid = UUID.randomUUID();
            } else {
                // genera un id desde la MAC
                uuid = UUID.nameUUIDFromBytes(wlanMac.getBytes());
            }
        } else {
            // genera un id desde el id del dispositivo
            uuid = UUID.nameUUIDFromBytes(tmDevice.getBytes());
        }

        // Name-based UUIDs always give the same id for the same bytes. The result is 36 characters
        // in the form 8-4-4-4-12, with hex digits in upper case.
        id = uuid.toString().toUpperCase(Locale.getDefault());

        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * Obtiene el tipo de dispositivo Android.
     *
     * @return El tipo de dispositivo.
     */
    public static String getDeviceType() {

        return "Android";
    }

    /**
     * Obtiene el fabricante particular del dispositivo.
     *
     * @return Nombre del fabricante.
     */
    public static String getVendor() {

        return Build.MANUFACTURER;
    }

    /**
     * Obtiene el modelo del dispositivo.
     *
     * @return Modelo del dispositivo.
     */
    public static String getModel() {

        return "Android phone";
    }

    /**
     * Obtiene el nombre del sistema operativo del dispositivo.
     *
     * @return Nombre del operativo del dispositivo.
     */
    public static String getOS() {

        return "AndroidOS";
    }

    /**
     * Obtiene la version de sistema operativo del dispositivo.
     *
     * @return Version del sistema operativo.
     */
    public static String getOSVersion() {

        return Build.VERSION.RELEASE;
    }

    /**
     * Obtiene el nombre del operador de red.
     *
     * @param context El objeto contexto de la aplicación.
     * @return Nombre del operador.
     */
    public static String getProvider(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

}
