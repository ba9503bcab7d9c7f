package billing

/**
 * OK: in force; PENDING: bought but not yet paid; DECLINED: refused by the app's server.
 */
enum class PurchaseStatus {
    OK,
    PENDING,
    DECLINED
}
