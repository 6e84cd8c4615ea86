package android.support.v13.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.support.annotation.RequiresApi;
import android.support.v4.os.BuildCompat;
import android.view.View;

@TargetApi(13)
@RequiresApi(13)
public class ViewCompat extends android.support.v4.view.ViewCompat {
    interface c {
        void a(View target);

        void a(View dragShadow, View.DragShadowBuilder shadowBuilder);

        boolean a(View target, ClipData data, View.DragShadowBuilder shadowBuilder,
                  Object localState, int flags);
    }

    private static class b implements c {
        b() {
        }

        @Override
        public void a(View target) {
            // Nothing to do on versions before N.
        }

        @Override
        public void a(View dragShadow, View.DragShadowBuilder shadowBuilder) {
            // Nothing to do on versions before N.
        }

        @Override
        public boolean a(View target, android.content.ClipData data,
                         View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
            return target.startDrag(data, shadowBuilder, localState, flags);
        }
    }

    private static class a implements c {
        a() {
        }

        @Override
        public void a(View target) {
            android.support.v13.view.b.a(target);
        }

        @Override
        public void a(View dragShadow, View.DragShadowBuilder shadowBuilder) {
            android.support.v13.view.b.a(dragShadow, shadowBuilder);
        }

        @Override
        public boolean a(View target, ClipData data, View.DragShadowBuilder shadowBuilder,
                         Object localState, int flags) {
            return android.support.v13.view.b.a(target, data, shadowBuilder, localState, flags);
        }
    }

    static c a;

    static {
        if (BuildCompat.isAtLeastN()) {
            a = new a();
        } else {
            a = new b();
        }
    }

    /**
     * Starts a drag and drop operation. Before N this calls
     * {@link android.view.View#startDrag(ClipData, View.DragShadowBuilder, Object, int)
     * View.startDrag()}.
     *
     * @param v             The view that receives the View.DragShadowBuilder object.
     * @param data          An object containing the data to transfer.
     * @param shadowBuilder Draws a drag shadow.
     * @param localState    An extra identifying the drag operation.
     * @param flags         Flags that enable options in the drag shadow.
     * @return {@code true} if the drag was started, {@code false} otherwise.
     */
    public static boolean startDragAndDrop(View v, ClipData data,
                                           View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
        return a.a(v, data, shadowBuilder, localState, flags);
    }

    /**
     * Cancels an ongoing drag and drop operation. Before N this has no effect.
     *
     * @param v The view that called {@link #startDragAndDrop startDragAndDrop()}.
     */
    public static void cancelDragAndDrop(View v) {
        a.a(v);
    }

    /**
     * Updates the drag shadow for the ongoing drag and drop operation. Before N this has no effect.
     *
     * @param v The view that called {@link #startDragAndDrop startDragAndDrop()}.
     * @param shadowBuilder The new shadow builder.
     */
    public static void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
        a.a(v, shadowBuilder);
    }

    private ViewCompat() {
    }
}
