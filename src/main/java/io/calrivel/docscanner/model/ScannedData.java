/*
 * Holds crop points and a rotation parsed from a JSON file with a "points" array and a "rotation"
 * integer; getFileDataStr builds text of the same shape. The file is parsed at construction when
 * it exists, and again on each isValid(true). Any parse failure leaves points null, and that null
 * is what isValid reports as invalid.
 */
package io.calrivel.docscanner.model;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannedData implements Serializable {
    private static final String FIELD_POINTS = "points";
    private static final String FIELD_ROTATION = "rotation";

    private final File file;
    private float[] points;
    /**
     * Stays 0 unless the file supplies a multiple of 90.
     */
    public int rotation;

    public ScannedData(File file) {
        this.file = file;
        if (file.exists() && file.isFile()) {
            refresh();
        }
    }

    /**
     * Writes every given value in order, so eight values with rotation 90 give {"points":[...8
     * values],"rotation":90}.
     */
    public static String getFileDataStr(float[] allPoints, int rotation) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray arrayPoints = new JSONArray();
        for (float p : allPoints) {
            arrayPoints.put(p);
        }

        jsonObject.put(FIELD_POINTS, arrayPoints);
        jsonObject.put(FIELD_ROTATION, rotation);
        return jsonObject.toString();
    }

    public File getFile() {
        return file;
    }

    public float[] getPoints() {
        // Returns a copy, so callers cannot change the stored points.
        return Arrays.copyOf(points, points.length);
    }

    private void refresh() {
        try {
            Scanner scanner = new Scanner(file);
            StringBuilder sb = new StringBuilder();
            // Rebuilds the whole file text line by line before parsing it as JSON.
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine()).append("\n");
            }
            scanner.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray arrayPoints = jsonObject.getJSONArray(FIELD_POINTS);
            // Any count other than 8 values clears points, so isValid reports false.
            if (arrayPoints.length() != 8) {
                points = null;
                return;
            }

            points = new float[8];
            for (int i = 0; i < 8; i++) {
                points[i] = (float) arrayPoints.getDouble(i);
            }

            try {
                // A missing rotation falls back to 0. A value such as 45 throws a plain Exception,
                // which skips the inner JSONException catch and reaches the outer one; that clears
                // points, so the whole data becomes invalid. Values such as 180 or -90 pass.
                rotation = jsonObject.getInt(FIELD_ROTATION);
                if (rotation % 90 != 0) {
                    throw new Exception("Invalid rotation: " + rotation);
                }
            } catch (JSONException e) {
                rotation = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            points = null;
        }
    }

    public boolean isValid(boolean refresh) {
        if (refresh) refresh();
        // Without refresh, this reports the result of the last parse.
        return this.points != null && this.points.length == 8;
    }
}
