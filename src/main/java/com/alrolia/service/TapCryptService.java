/*
 * Runs one crypto task per incoming intent on the IntentService worker thread. The "mode" extra is
 * mapped through ServiceModes to an int, and the matching branch either decrypts a stored file or
 * calls a key-generation routine. The elapsed time is logged, and publishResults then broadcasts
 * the success flag, a result message and the original mode under the "com.tapcrypt" action.
 */
package com.alrolia.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.alrolia.crypt.AESCrypto;
import com.alrolia.crypt.BasicDHExample;
import com.alrolia.crypt.BasicECDHExample;
import com.alrolia.crypt.RSAKeyExchange;

import java.util.Date;
import java.util.HashMap;

public class TapCryptService extends IntentService {


    public TapCryptService() {
        super("TapCryptService");
    }

    public static final String RESULT = "result";
    public static final String RESULT_MSG = "resultString";
    public static final String FILEPATH = "filePath";
    public static final String SUCCESS = "success";
    /**
     * Broadcast action string that a receiver must register for to get results.
     */
    public static final String NOTIFICATION = "com.tapcrypt";
    public static final String DEC_MODE = "decrypt";
    public static final String ENC_MODE = "encrypt";
    public static final String GENERATE_KEYS_MODE = "generate_keys";
    public static final String DH_EXAMPLE = "dh_example";
    public static final String EC_DH_EXAMPLE = "ec_dh_example";

    /**
     * Extra key holding one of the mode strings above, which ServiceModes uses as its map keys.
     */
    public static final String MODE = "mode";
    private int result = Activity.RESULT_CANCELED;
    private HashMap<String, Integer> modeMap;

    /**
     * Private app file that the decryption branch reads its input from.
     */
    private String encTmp = "encrypted.aes";
    private String TAG = "TapCryptService";


    @Override
    protected void onHandleIntent(Intent intent) {

        Date start;
        getAssets();
        String filePath = intent.getStringExtra(FILEPATH);
        String mode = intent.getStringExtra(MODE);

        boolean success = false;
        String resultMsg = "";

        try {

            String log = "";


            modeMap = ServiceModes.getModesMap();
            start = new Date();

            // get returns an Integer that is unboxed for the switch; a missing or unknown mode
            // yields null, and the NullPointerException from unboxing goes to the outer catch with
            // success still false.
            switch (modeMap.get(mode)) {
                case ServiceModes.ENCRYPTION_MODE:

                    resultMsg = getFilesDir().getPath();
                    log = "Encryption finished in ";
                    break;

                case ServiceModes.DECRYPTION_MODE:

                    // Input is the fixed private file encTmp, and output is written as a private
                    // file named by the filePath extra, which openFileOutput requires to contain
                    // no path separator. A missing input file throws out to the outer catch.
                    success = AESCrypto.decrypt(
                            openFileInput(encTmp),
                            openFileOutput(filePath, MODE_PRIVATE));

                    resultMsg = getFilesDir().getPath();

                    log = "Decryption finished in ";
                    break;

                case ServiceModes.GENERATE_KEYS:

                    success = true;
                    // Key-generation failures are caught locally, so only success turns false; the
                    // timing log and RESULT_OK below still run.
                    try {
                        resultMsg = RSAKeyExchange.init();
                    }
                    catch (Exception e) {
                        success = false;
                    }

                    log = "Generated keys in ";
                    break;

                case ServiceModes.DH_EXAMPLE:

                    success = true;
                    try {
                        resultMsg = BasicDHExample.init();
                    }
                    catch (Exception e) {
                        success = false;
                    }

                    log = "Generated DH keys in ";
                    break;

                case ServiceModes.EC_DH_EXAMPLE:

                    success = true;
                    try {
                        resultMsg = BasicECDHExample.init();
                    }
                    catch (Exception e) {
                        success = false;
                        Log.e(TAG, e.getMessage());
                    }

                    log = "Generated DH keys in ";
                    break;
            }

            Date stop = new Date();

            // Elapsed milliseconds; e.g. start 1000 and stop 1250 give "Generated keys in 250
            // ms.".
            long time = stop.getTime() - start.getTime();

            log = log + time + " ms.";
            Log.i(TAG, log);

            result = Activity.RESULT_OK;

        } catch (Exception e) {

            Log.e(TAG, e.getMessage());
        }

        // Called after the try/catch, so it also runs when a branch threw an exception that the
        // outer catch handled.
        publishResults(success, resultMsg, mode, result);

    }

    private void publishResults(boolean successValue, String resultMsg, String mode, int result) {

        Log.i(TAG, "Sending broadcast.");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(SUCCESS, successValue);
        intent.putExtra(RESULT_MSG, resultMsg);
        // Echoing the mode lets a receiver tell which request this broadcast answers.
        intent.putExtra(MODE, mode);
        sendBroadcast(intent);
    }
}
