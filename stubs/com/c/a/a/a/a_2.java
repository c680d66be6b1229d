// Stand-in for the Firebase UI image loader: a Glide 3.7 model loader that streams a storage reference's stored file.
package com.c.a.a.a;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.b.h;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class a_2 implements StreamModelLoader<h> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(final h ref, int width, int height) {
        return new DataFetcher<InputStream>() {
            private InputStream in;

            @Override
            public InputStream loadData(Priority priority) throws IOException {
                in = new FileInputStream(ref.file());
                return in;
            }

            @Override
            public void cleanup() {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }

            @Override
            public String getId() {
                return ref.file().getPath();
            }

            // cancel does nothing here, unlike FirebaseUI's loader, which cancels its pending
            // stream download.
            @Override
            public void cancel() {
            }
        };
    }
}
