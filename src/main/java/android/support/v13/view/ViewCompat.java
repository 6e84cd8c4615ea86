package android.support.v13.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.support.annotation.RequiresApi;
import android.support.v4.os.BuildCompat;
import android.view.View;

@TargetApi(13)
@RequiresApi(13)
public class ViewCompat extends android.support.v4.view.ViewCompat {
    interface ViewCompatImpl {
        void cancelDragAndDrop(View target);

        void updateDragShadow(View dragShadow, View.DragShadowBuilder shadowBuilder);

        boolean startDragAndDrop(View target, ClipData data, View.DragShadowBuilder shadowBuilder,
                  Object localState, int flags);
    }

    private static class BaseViewCompatImpl implements ViewCompatImpl {
        BaseViewCompatImpl() {
        }

        @Override
        public void cancelDragAndDrop(View target) {
            // Nothing to do on versions before N.
        }

        @Override
        public void updateDragShadow(View dragShadow, View.DragShadowBuilder shadowBuilder) {
            // Nothing to do on versions before N.
        }

        @Override
        public boolean startDragAndDrop(View target, ClipData data,
                                        View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
            return target.startDrag(data, shadowBuilder, localState, flags);
        }
    }

    private static class Api24ViewCompatImpl implements ViewCompatImpl {
        Api24ViewCompatImpl() {
        }

        @Override
        public void cancelDragAndDrop(View target) {
            ViewCompatApi24.cancelDragAndDrop(target);
        }

        @Override
        public void updateDragShadow(View dragShadow, View.DragShadowBuilder shadowBuilder) {
            ViewCompatApi24.updateDragShadow(dragShadow, shadowBuilder);
        }

        @Override
        public boolean startDragAndDrop(View target, ClipData data,
                                        View.DragShadowBuilder shadowBuilder, Object localState, int flags) {
            return ViewCompatApi24.startDragAndDrop(target, data, shadowBuilder, localState, flags);
        }
    }

    static ViewCompatImpl IMPL;

    static {
        if (BuildCompat.isAtLeastN()) {
            IMPL = new Api24ViewCompatImpl();
        } else {
            IMPL = new BaseViewCompatImpl();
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
        return IMPL.startDragAndDrop(v, data, shadowBuilder, localState, flags);
    }

    /**
     * Cancels an ongoing drag and drop operation. Before N this has no effect.
     *
     * @param v The view that called {@link #startDragAndDrop startDragAndDrop()}.
     */
    public static void cancelDragAndDrop(View v) {
        IMPL.cancelDragAndDrop(v);
    }

    /**
     * Updates the drag shadow for the ongoing drag and drop operation. Before N this has no effect.
     *
     * @param v The view that called {@link #startDragAndDrop startDragAndDrop()}.
     * @param shadowBuilder The new shadow builder.
     */
    public static void updateDragShadow(View v, View.DragShadowBuilder shadowBuilder) {
        IMPL.updateDragShadow(v, shadowBuilder);
    }

    private ViewCompat() {
    }
}
