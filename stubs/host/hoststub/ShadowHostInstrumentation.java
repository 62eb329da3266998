// The phone's service binding for the launcher: bindService on one of the app's own services is kept
// for the launcher, which answers it as a phone does, with the running instance (created when absent)
// and its binder, later on the main looper; unbinding it calls nothing back and is kept in the same queue,
// for the launcher to end a service its last client left (a bind not yet answered is dropped). Robolectric's own
// bindService hands a preset binder, or none, lists the bind among the started services, and its
// unbindService calls onServiceDisconnected.
package hoststub;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
    private final ConcurrentLinkedQueue<Pair<Intent, ServiceConnection>> binds = new ConcurrentLinkedQueue<>();
    private final Set<ServiceConnection> bound = ConcurrentHashMap.newKeySet();

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return super.bindService(intent, connection, flags);
        }
        binds.add(Pair.create(intent, connection));
        bound.add(connection);
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!bound.remove(connection)) {
            super.unbindService(connection);
            return;
        }
        binds.removeIf(bind -> bind.first != null && bind.second == connection);
        binds.add(Pair.create(null, connection));
    }

    /** The oldest bind, or unbind (its intent null), not yet handed over; or null. */
    public Pair<Intent, ServiceConnection> nextBind() {
        return binds.poll();
    }
}
