/*
 * Stand-in for support-v13's android.support.v13.view.ViewCompatApi24 (support-v13 is not served
 * at any version): the API 24 drag and drop calls that ViewCompat makes on N and later.
 */
package android.support.v13.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.view.View;

@TargetApi(24)
class ViewCompatApi24 {

    static void cancelDragAndDrop(View target) {
        target.cancelDragAndDrop();
    }

    static void updateDragShadow(View dragShadow, View.DragShadowBuilder shadowBuilder) {
        dragShadow.updateDragShadow(shadowBuilder);
    }

    static boolean startDragAndDrop(View target, ClipData data, View.DragShadowBuilder shadowBuilder,
                     Object localState, int flags) {
        return target.startDragAndDrop(data, shadowBuilder, localState, flags);
    }
}
