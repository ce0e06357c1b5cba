package standin.api;

/** A refusal the API answers with its error body: the status and the message in both languages. */
final class ApiError extends RuntimeException {
    final int status;
    final String zh;

    ApiError(int status, String en, String zh) {
        super(en);
        this.status = status;
        this.zh = zh;
    }
}
