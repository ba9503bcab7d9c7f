package app.recording;

public final class InvalidOrdinalException extends RuntimeException {
}
