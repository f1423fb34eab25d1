/*
 * Resolves the display names for sessions, sub-sessions, speakers, exhibitors and resources, plus
 * a couple of their property labels, from the selected event's terminology record, falling back to
 * the app's default string resources. Each public getter fetches the record through getTerminology
 * on every call; this object keeps none of it. getProperty then chooses between the stored text
 * and the default. The default string is read from the Context even when the stored text is the
 * one returned.
 */
package com.telrerix.eventsential.util

import android.content.Context

import com.telrerix.eventsential.ApplicationManager
import com.telrerix.eventsential.R
import com.telrerix.eventsential.greendao.EventTerminology

object EventTerminologyHelper {
    //Session
    fun getSessionName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        // The when is used as an expression over the enum, so it must be exhaustive; a new
        // TerminologyStyle value will not compile until a branch is added here.
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.sessionNameSingular, ctx.getString(R.string.DefaultSessionNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.sessionNameCollective, ctx.getString(R.string.DefaultSessionNameCollective))
        }
    }

    fun getSubSessionNameCollective(ctx: Context): String {
        return getProperty(getTerminology()?.subSessionNameCollective, ctx.getString(R.string.DefaultSubSessionNameCollective))
    }

    //Speaker
    fun getSpeakerName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.speakerNameSingular, ctx.getString(R.string.DefaultSpeakerNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.speakerNameCollective, ctx.getString(R.string.DefaultSpeakerNameCollective))
        }
    }

    fun getSpeakerPropertyOrganization(ctx: Context): String {
        return getProperty(getTerminology()?.speakerPropertyOrganization, ctx.getString(R.string.DefaultSpeakerPropertyOrganization))
    }

    //Exhibitor
    fun getExhibitorName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.exhibitorNameSingular, ctx.getString(R.string.DefaultExhibitorNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.exhibitorNameCollective, ctx.getString(R.string.DefaultExhibitorNameCollective))
        }
    }

    fun getExhibitorPropertyBooth(ctx: Context): String {
        return getProperty(getTerminology()?.exhibitorPropertyBooth, ctx.getString(R.string.DefaultExhibitorPropertyBooth))
    }

    //Resource
    fun getResourceName(ctx: Context, terminologyStyle: TerminologyStyle): String {
        return when (terminologyStyle) {
            TerminologyStyle.SINGULAR -> getProperty(getTerminology()?.resourceNameSingular, ctx.getString(R.string.DefaultResourceNameSingular))
            TerminologyStyle.COLLECTIVE -> getProperty(getTerminology()?.resourceNameCollective, ctx.getString(R.string.DefaultResourceNameCollective))
        }
    }

    /**
     * Null, empty and whitespace-only stored values all count as unset. For example, " " returns
     * the default, while "Talk" is returned unchanged.
     */
    private fun getProperty(property: String?, default: String): String {
        return if (property.isNullOrBlank())
            default
        else
            property
    }

    /**
     * When no terminology is selected this returns null, the safe calls in each getter pass null
     * on, and every getter returns its default.
     */
    private fun getTerminology(): EventTerminology? {
        val appManager = ApplicationManager.getInstance()
        return appManager.selectedEventTerminology
    }
}
