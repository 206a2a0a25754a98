/*
 * Lists two report kinds: an invoice or a detailed report.
 */
package app.news

enum class ReportType {
    INVOICE, DETAILED_REPORT
}
