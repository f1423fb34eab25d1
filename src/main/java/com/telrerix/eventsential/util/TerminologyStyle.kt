/*
 * Selects singular or collective wording for terminology lookups.
 */
package com.telrerix.eventsential.util

enum class TerminologyStyle {
    SINGULAR, COLLECTIVE
}
