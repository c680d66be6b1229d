// Stand-in for the image picker library's callback: the chosen images, or why there are none.
package com.kbeanie.multipicker.a.a;

import java.util.List;

public interface b {
    void a(List<com.kbeanie.multipicker.a.b.b> files);

    void a(String error);
}
