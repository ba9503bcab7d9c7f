/*
 * Queue item pairing a CommandType with an optional AnalyzerFrame; only NEW_FRAME commands from
 * onFrame carry a frame, and equality covers both parts.
 */
package app.motion;

import kotlin.jvm.internal.Intrinsics;

public final class MotionCommand {
    public final CommandType type;
    public final AnalyzerFrame frame;

    /**
     * Commands such as the resets carry no frame.
     */
    public MotionCommand(CommandType type) {
        this.type = type;
        this.frame = null;
    }

    public MotionCommand(CommandType type, AnalyzerFrame analyzerFrame) {
        this.type = type;
        this.frame = analyzerFrame;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionCommand)) {
            return false;
        }
        MotionCommand other = (MotionCommand) obj;
        if (this.type != other.type) {
            return false;
        }
        // Null-safe, so two frameless commands of one type are equal.
        if (!Intrinsics.areEqual(this.frame, other.frame)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 31 times the type hash plus the frame hash, or 0 without a frame.
        int result = this.type.hashCode() * 31;
        AnalyzerFrame analyzerFrame = this.frame;
        return result + (analyzerFrame == null ? 0 : analyzerFrame.hashCode());
    }

    @Override
    public final String toString() {
        return "Command(type=" + this.type + ", frame=" + this.frame + ")";
    }
}
