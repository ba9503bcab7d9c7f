/*
 * Packs seven one-argument functions into a single Function1 class, where the constructor's
 * classId picks the case that invoke runs and the captured object it works on.
 * RecordingManager.setSizeLimit passes case 0 to removeAll as the predicate that deletes small
 * finished sessions. The other cases render a collection element or a type projection as text,
 * append a string to a captured ArrayList, take a substring by range, test a bundle ref for a
 * missing key, or reject a back-stack entry.
 */
package app.recording;

import android.os.Bundle;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.fragment.FragmentNavigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.TypeReference;
import kotlin.ranges.IntRange;
import kotlin.reflect.KTypeProjection;
import kotlin.reflect.KVariance;
import kotlin.text.StringsKt;

public final class CaptureLambda extends Lambda implements Function1 {
    /**
     * Picks the case that invoke runs, and this$0 is cast to a different type in each case, so the
     * two constructor arguments must match or invoke throws ClassCastException.
     */
    public final int classId;
    public final Object this$0;

    public CaptureLambda(int classId, Object captured) {
        super(1);
        this.classId = classId;
        this.this$0 = captured;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.classId) {
            // Removal predicate: only finished sessions smaller than sizeLimit are deleted. Each
            // observer's change map then gets the session id mapped to FALSE. The unfinished
            // current session is kept whatever its size.
            case 0: {
                RecordingSession session = (RecordingSession) arg;
                RecordingManager recordingManager = (RecordingManager) this.this$0;
                boolean removed;
                if (session.getSize() < recordingManager.sizeLimit && session.finished) {
                    session.delete(recordingManager.recordingDir, recordingManager);
                    for (Map map : (Collection<Map>) recordingManager.observers.values()) {
                        map.put(session.id, Boolean.FALSE);
                    }
                    removed = true;
                } else {
                    removed = false;
                }
                return removed;
            }
            case 1:
                // Compares by identity, so a collection that contains itself prints a placeholder
                // instead of recursing.
                return arg == (AbstractCollection) this.this$0 ? "(this Collection)" : String.valueOf(arg);
            case 2: {
                String str = (String) arg;
                ((ArrayList) this.this$0).add(str);
                return Unit.INSTANCE;
            }
            // Null variance means a star projection. Otherwise ordinals 0, 1 and 2 give the bare
            // name, an "in " prefix and an "out " prefix; for example, ordinal 2 with type String
            // gives "out String".
            case 3: {
                KTypeProjection projection = (KTypeProjection) arg;
                KVariance variance = projection.getVariance();
                if (variance == null) {
                    return "*";
                }
                Object type = projection.getType();
                TypeReference typeReference = type instanceof TypeReference ? (TypeReference) type : null;
                String typeName = null;
                if (typeName == null) {
                    typeName = String.valueOf(type);
                }
                int ordinal = variance.ordinal();
                if (ordinal == 0) {
                    return typeName;
                }
                if (ordinal == 1) {
                    return "in ".concat(typeName);
                }
                if (ordinal == 2) {
                    return "out ".concat(typeName);
                }
                throw new InvalidOrdinalException();
            }
            case 4: {
                IntRange range = (IntRange) arg;
                return StringsKt.substring((CharSequence) this.this$0, range);
            }
            case 5: {
                String key = (String) arg;
                Object bundle = ((Ref.ObjectRef) this.this$0).element;
                // Returns true when the ref holds no bundle yet, or when the bundle lacks the key.
                return bundle == null || !((Bundle) bundle).containsKey(key);
            }
            default: {
                NavBackStackEntry entry = (NavBackStackEntry) arg;
                throw new UnsupportedOperationException("view observer of " + (FragmentNavigator) this.this$0 + " for " + entry);
            }
        }
    }
}
