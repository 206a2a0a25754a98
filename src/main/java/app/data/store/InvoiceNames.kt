package app.data.store

import app.news.LastPayment

/** The invoice of the last payment, under the name the invoice rows read. */
internal val LastPayment.invoiceId get() = invoiceID
