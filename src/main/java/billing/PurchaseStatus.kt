package billing

enum class PurchaseStatus {
    OK,
    DECLINED
}
