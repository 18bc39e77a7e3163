// Stand-in for xUtils' ViewUtils, which is not served: fills @ViewInject fields with
// findViewById and binds @OnClick methods (private ones too, each taking the clicked View)
// by reflection, for an Activity or a View that holds the views.
package com.valtetor;

import android.app.Activity;
import android.view.View;

import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    /** Looks views up in the activity's content. */
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView(), Activity.class);
    }

    /** Looks views up below the view itself (a compound widget after inflating its layout). */
    public static void inject(View view) {
        inject(view, view, View.class);
    }

    private static void inject(final Object target, View root, Class<?> stop) {
        for (Class<?> c = target.getClass(); c != null && c != stop; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) {
                    continue;
                }
                View v = root.findViewById(vi.value());
                if (v == null) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(target, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (final Method m : c.getDeclaredMethods()) {
                OnClick oc = m.getAnnotation(OnClick.class);
                if (oc == null) {
                    continue;
                }
                m.setAccessible(true);
                for (int id : oc.value()) {
                    View v = root.findViewById(id);
                    if (v == null) {
                        continue;
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            try {
                                m.invoke(target, clicked);
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            } catch (InvocationTargetException e) {
                                Throwable cause = e.getCause();
                                if (cause instanceof RuntimeException) {
                                    throw (RuntimeException) cause;
                                }
                                if (cause instanceof Error) {
                                    throw (Error) cause;
                                }
                                throw new IllegalStateException(cause);
                            }
                        }
                    });
                }
            }
        }
    }
}
