package dispatch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.image.task.ImageLoadTask;

/**
 * A runnable posted to the main thread; kind 5 shows the bitmap {@code b} in the view of the
 * {@link ImageLoadTask} {@code a}.
 */
public final class PostedTask implements Runnable {
    public final Object a;
    public final Object b;
    public final int kind;
    public final boolean flag;

    public PostedTask(Object a, Object b, int kind, boolean flag) {
        this.a = a;
        this.b = b;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (kind == 5) {
            ImageView view = ((ImageLoadTask) a).imageView;
            if (view != null) {
                view.setImageBitmap((Bitmap) b);
            }
        }
    }
}
