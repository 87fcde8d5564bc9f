/*
 * Encrypts a stream with a freshly generated AES-256 key and writes the ciphertext to an output
 * file, reporting percentage progress through a Messenger. encrypt creates the key and stores it
 * in the FileVO, and encryptThumb reads it back from there, so encrypt must run first on the same
 * FileVO. Both methods pass a CipherInputStream to copy, which sends a progress update after each
 * chunk of up to 1 MB. Both close their streams when they finish.
 */
package com.alrolia.material.crypto;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.alrolia.material.util.enums.Messages;
import com.alrolia.model.vo.FileVO;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FileEncryptor
{
    private static final String TAG = FileEncryptor.class.toString();

    private Messenger messenger;
    /**
     * Shared with the caller: encrypt writes symmetricKey into it and publishProgress writes
     * progressEncrypt.
     */
    private FileVO fileRef;

    public final static String EXTRA_ENCRYPTION_PROGRESS = "com.alrolia.material.crypto.EXTRA_ENCRYPTION_FAILED";

    public FileEncryptor(Messenger messenger, FileVO fileRef)
    {
        if (messenger == null)
        {
            this.messenger = new Messenger(new Handler());
        }

        this.messenger = messenger;
        this.fileRef = fileRef;
    }

    public void encrypt(InputStream in, FileOutputStream out) throws Exception
    {
        // Create SecretKey with AES 256 bits keysize
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        SecretKey key = keyGen.generateKey();

        // store the secret key in fileVO
        fileRef.symmetricKey = key;

        // The IV is a fixed 16-byte value.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("1234567890987654".getBytes()));

        Log.i(TAG, "Encrypting...");
        Date encStart = new Date();

        CipherInputStream cIn = new CipherInputStream(in, cipher);

        // Progress is measured against fileRef.filesize, so that field must hold the input length
        // before encrypt is called.
        copy(cIn, out, fileRef.filesize);

        out.flush();
        // Closing cIn also closes the wrapped input stream, so the caller must not use either
        // stream afterwards.
        out.close();
        cIn.close();

        Date afterEncryption = new Date();

        long encDuration = afterEncryption.getTime() - encStart.getTime();

        Log.i(TAG, "Encrypted successfully in " + encDuration + " ms.");
    }

    public void encryptThumb(InputStream in, FileOutputStream out, long byteLength) throws Exception
    {
        // The thumbnail uses the secret key stored in fileVO

        SecretKey key = fileRef.symmetricKey;

        // The IV is a fixed 16-byte value.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Unlike encrypt, this uses CTR mode without padding, so the output is exactly as long as
        // the input; byteLength only drives the progress figure.
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("1234567890987654".getBytes()));

        Log.i(TAG, "Encrypting...");
        Date encStart = new Date();

        CipherInputStream cIn = new CipherInputStream(in, cipher);

        copy(cIn, out, byteLength);

        out.flush();
        out.close();
        cIn.close();

        Date afterEncryption = new Date();

        long encDuration = afterEncryption.getTime() - encStart.getTime();

        Log.i(TAG, "Encrypted successfully in " + encDuration + " ms.");
    }

    private void copy(InputStream in, OutputStream out, long filesize) throws Exception
    {
        byte[] buffer = new byte[1048576]; //1MB
        int read;

        long totalRead = 0;

        // read returns -1 at end of stream; each chunk is written in full before its progress is
        // reported.
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);

            totalRead += read;
            // offset is a double so the division is not integer division. With filesize 4,000,000,
            // the first 1,048,576-byte chunk gives 26.2, which intValue truncates to 26.
            double offset = totalRead;
            Double progress = offset / filesize * 100;

            int intProg = progress.intValue();

            publishProgress(intProg);
        }
    }

    private void publishProgress(int progress)
    {
        if (messenger != null)
        {
            Message m = Message.obtain();
            // The percentage is also kept on the FileVO, so it can be read there without the
            // message.
            fileRef.progressEncrypt = progress;
            m.what = Messages.ENCRYPTION_PROGRESS.getValue();
            m.arg1 = progress;

            try
            {
                // A RemoteException is only printed; copying continues and the next chunk sends a
                // new update.
                messenger.send(m);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

}
