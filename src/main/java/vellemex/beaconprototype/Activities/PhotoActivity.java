/*
 * Runs a one-shot upload screen. onCreate reads the target device id and calls pickImage once, and
 * the result callback turns the picture into bytes and a file name. uploadDocument then sends
 * these with the stored credentials through BeaconWSClient. Every server answer, success or
 * failure, shows a toast and then finishes the activity. A subclass replaces only pickImage and
 * its launcher and keeps this upload path.
 */
package vellemex.beaconprototype.Activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.Classes.CommonUtils;
import vellemex.beaconprototype.R;
import vellemex.beaconprototype.utils.LoginUserInfoHelper;

import org.json.JSONObject;

/**
 * Takes a picture with the camera app and uploads it as a document of the device whose id
 * arrives in the "deviceId" extra, then closes. A cancelled picture closes without upload.
 */
public class PhotoActivity extends AppCompatActivity {
    /**
     * Stays null when the extra is missing, and is then sent as null for the document's device.
     */
    String deviceId;
    BeaconWSClient client;

    private final ActivityResultLauncher<Void> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicturePreview(), bitmap -> {
                if (bitmap == null) {
                    finish();
                    return;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // TakePicturePreview delivers only a small bitmap, which is compressed here to
                // JPEG at quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                uploadDocument("Foto_" + CommonUtils.getDateTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".jpg",
                        jpeg.toByteArray());
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra("deviceId");
        client = new BeaconWSClient(this);
        // After a recreation the pending result is redelivered to the registered launcher, so
        // launching again would open a second picker.
        if (savedInstanceState == null) {
            pickImage();
        }
    }

    void pickImage() {
        takePicture.launch(null);
    }

    void uploadDocument(String name, byte[] content) {
        // A missing token gives null, and the client then leaves the entraAccessToken key out of
        // the body.
        String entraAccessToken = getSharedPreferences("Credentials", MODE_PRIVATE).getString("entraAccessToken", null);
        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
        client.uploadDocument(this, LoginUserInfoHelper.getAccount(), LoginUserInfoHelper.getUser(),
                LoginUserInfoHelper.getPassword(), deviceId, name, Base64.encodeToString(content, Base64.NO_WRAP),
                entraAccessToken, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // optInt yields 0 for a missing or non-numeric result, so anything other
                        // than 1 shows the save error.
                        boolean saved = response.optInt("result") == 1;
                        Toast.makeText(PhotoActivity.this, getString(saved ? R.string.content_add_document_save_success
                                : R.string.content_add_document_save_error), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routes JSON failures to the string overload, where a null error body
                        // becomes the text "null".
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(PhotoActivity.this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
