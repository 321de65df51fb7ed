/*
 * Replaces the camera of PhotoActivity with the system content picker. pickImage opens it for any
 * image type, and the chosen URI is read fully into memory. The bytes then go, with a display
 * name, to the inherited uploadDocument, which reports the result and closes the screen. A
 * cancelled pick or a read error closes the screen without an upload.
 */
package vellemex.beaconprototype.Activities;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import vellemex.beaconprototype.Classes.CommonUtils;
import vellemex.beaconprototype.R;

/**
 * Lets the user pick an image and uploads it as a document of the device, like PhotoActivity.
 */
public class GalleryActivity extends PhotoActivity {

    /**
     * Registered as a field, so the launcher exists before the activity starts, as the Activity
     * Result API requires.
     */
    private final ActivityResultLauncher<String> getImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) {
                    finish();
                    return;
                }
                // The whole file is buffered in 8 KB chunks because uploadDocument needs the
                // complete byte array to Base64-encode.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        content.write(buffer, 0, n);
                    }
                    uploadDocument(displayName(uri), content.toByteArray());
                } catch (IOException e) {
                    Toast.makeText(this, getString(R.string.error_interface_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

    @Override
    void pickImage() {
        getImage.launch("image/*");
    }

    private String displayName(Uri uri) {
        // try-with-resources accepts a null cursor, so a null or empty result falls through to a
        // generated name. That name is Bild_ plus the current local time, and it always ends in
        // .jpg.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return "Bild_" + CommonUtils.getDateTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".jpg";
    }
}
