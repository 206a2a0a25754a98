package app.ui.invoice

import app.news.Invoice

/** The invoice's id under the name the pay handlers read. */
internal val Invoice.invoiceId get() = id
