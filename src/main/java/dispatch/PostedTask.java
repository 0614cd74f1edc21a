/*
 * Runnable whose only effect is for kind 5: it puts bitmap into task's ImageView, so it must run
 * on the main thread because it touches a view.
 */
package dispatch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.image.task.ImageLoadTask;

/**
 * A runnable posted to the main thread; kind 5 shows the {@code bitmap} in the view of the
 * {@link ImageLoadTask} {@code task}.
 */
public final class PostedTask implements Runnable {
    public final ImageLoadTask task;
    public final Bitmap bitmap;
    public final int kind;
    public final boolean flag;

    public PostedTask(ImageLoadTask task, Bitmap bitmap, int kind, boolean flag) {
        this.task = task;
        this.bitmap = bitmap;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Any other kind does nothing, and a null imageView is skipped rather than throwing.
        if (kind == 5) {
            ImageView view = task.imageView;
            if (view != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
