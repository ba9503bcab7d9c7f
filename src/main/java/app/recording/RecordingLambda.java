package app.recording;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds the RecordingManager's FileUsageTracker on first use.
 */
public final class RecordingLambda extends Lambda implements Function0 {
    public final int $r8$classId;
    public final Object this$0;

    public RecordingLambda(int classId, Object captured) {
        super(0);
        this.$r8$classId = classId;
        this.this$0 = captured;
    }

    @Override
    public final Object invoke() {
        return new FileUsageTracker((RecordingManager) this.this$0);
    }
}
