package app.recording;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds the RecordingManager's FileUsageTracker on first use.
 */
public final class RecordingLambda extends Lambda implements Function0 {
    public final int classId;
    public final Object this$0;

    public RecordingLambda(int classId, Object captured) {
        super(0);
        this.classId = classId;
        this.this$0 = captured;
    }

    @Override
    public final Object invoke() {
        return new FileUsageTracker((RecordingManager) this.this$0);
    }
}
