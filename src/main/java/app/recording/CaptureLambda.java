package app.recording;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * One function class whose behaviour is chosen by classId. The type of the captured this$0 depends
 * on the case.
 */
public final class CaptureLambda extends Y3.i implements X3.l_2 {
    public final int $r8$classId;
    public final Object this$0;

    public CaptureLambda(int classId, Object captured) {
        super(1);
        this.$r8$classId = classId;
        this.this$0 = captured;
    }

    @Override
    public final Object f(Object arg) {
        switch (this.$r8$classId) {
            // Predicate used by setSizeLimit. A finished session below sizeLimit is deleted and
            // marked FALSE in every observer map. An unfinished session is kept whatever its size.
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
                // An element that is the captured object itself prints as the placeholder text.
                return arg == (K3.d_2) this.this$0 ? "(this Collection)" : String.valueOf(arg);
            case 2: {
                String str = (String) arg;
                ((ArrayList) this.this$0).add(str);
                return J3.s_2.a;
            }
            case 3: {
                e4.e_2 projection = (e4.e_2) arg;
                e4.f variance = projection.a;
                // A null variance stands for a star projection.
                if (variance == null) {
                    return "*";
                }
                Object type = projection.b;
                Y3.r_2 typeReference = type instanceof Y3.r_2 ? (Y3.r_2) type : null;
                String typeName = typeReference != null ? typeReference.a(true) : null;
                if (typeName == null) {
                    typeName = String.valueOf(type);
                }
                // Ordinals 0, 1 and 2 map to no prefix, "in " and "out "; any other ordinal
                // throws.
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
                d4.f range = (d4.f) arg;
                return g4.f.z0((CharSequence) this.this$0, range);
            }
            case 5: {
                String key = (String) arg;
                Object bundle = ((Y3.m_2) this.this$0).g;
                // True when there is no bundle or it lacks the key.
                return bundle == null || !((Bundle) bundle).containsKey(key);
            }
            default: {
                h0.j_2 entry = (h0.j_2) arg;
                return new j0.j_2((j0.m_2) this.this$0, entry);
            }
        }
    }
}
