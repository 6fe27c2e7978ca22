// Stand-in for Glide's RequestManager (shrunk name b = load(File)).
package com.bumptech.glide;

import java.io.File;

public class RequestManager {

    public RequestBuilder b(File file) {
        return new RequestBuilder(file);
    }
}
