package com.lansalix.toeflrecorderandtimer

/**
 * Shared at file level, so the chosen sort order lasts across activity instances for the life of
 * the process.
 */
internal var sortBy = SORT.DATE_DESC
