// Stand-in for the Android support library's ExifInterface; the platform ExifInterface (constants inherited).
package android.support.media;

import java.io.IOException;

public class ExifInterface extends android.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
