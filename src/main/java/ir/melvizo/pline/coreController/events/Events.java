/*
 * Receives Asterisk Manager events and prints a one-line console note for each queue-related event
 * type it recognises. All other events are dropped silently. onManagerEvent hands every event to
 * printQueueEvent, which tests the event's class against a fixed chain of instanceof checks. No
 * state is kept between events, and nothing is returned or passed on.
 */
package ir.melvizo.pline.coreController.events;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.QueueCallerAbandonEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.asteriskjava.manager.event.QueueCallerLeaveEvent;
import org.asteriskjava.manager.event.QueueEntryEvent;
import org.asteriskjava.manager.event.QueueEvent;
import org.asteriskjava.manager.event.QueueMemberAddedEvent;
import org.asteriskjava.manager.event.QueueMemberEvent;
import org.asteriskjava.manager.event.QueueMemberPauseEvent;
import org.asteriskjava.manager.event.QueueMemberPausedEvent;
import org.asteriskjava.manager.event.QueueMemberPenaltyEvent;
import org.asteriskjava.manager.event.QueueMemberRemovedEvent;
import org.asteriskjava.manager.event.QueueMemberStatusEvent;
import org.asteriskjava.manager.event.QueueParamsEvent;
import org.asteriskjava.manager.event.QueueStatusCompleteEvent;
import org.asteriskjava.manager.event.QueueSummaryCompleteEvent;
import org.asteriskjava.manager.event.QueueSummaryEvent;

/**
 * Holds no fields, so one instance can receive any number of events without carrying data from one
 * call to the next.
 */
public class Events implements ManagerEventListener {
    @Override
    public void onManagerEvent(ManagerEvent event) {
        // Every event goes through the queue filter, whatever its type; an event that is not a
        // queue event falls through every branch and prints nothing.
        printQueueEvent(event);

    }

    /**
     * Branch order decides the output. The first instanceof that matches wins, so an event whose
     * class extends a type tested earlier prints that earlier branch's message instead of its own.
     * A narrower type must be tested before any of its supertypes.
     */
    private void printQueueEvent(ManagerEvent event) {
        if (event instanceof QueueCallerAbandonEvent) {
            // Output goes only to standard out, and no field of the event, such as queue or
            // channel, is read.
            System.out.println("📞 QueueCallerAbandonEvent: تماس بدون پاسخ رها شد.");

        } else if (event instanceof QueueCallerJoinEvent) {
            System.out.println("QueueCallerJoinEvent: تماس وارد صف شد.");

        } else if (event instanceof QueueCallerLeaveEvent) {
            System.out.println("QueueCallerLeaveEvent: تماس از صف خارج شد.");

        } else if (event instanceof QueueEntryEvent) {
            System.out.println("QueueEntryEvent: تماس در صف قرار گرفت.");

        } else if (event instanceof QueueEvent) {
            // Broad match: an instance of a QueueEvent subtype that was not caught above stops
            // here and never reaches the checks below.
            System.out.println("QueueEvent: رویداد عمومی از صف.");

        } else if (event instanceof QueueMemberAddedEvent) {
            System.out.println("QueueMemberAddedEvent: عضو جدید به صف اضافه شد.");

        } else if (event instanceof QueueMemberStatusEvent) {
            System.out.println("QueueMemberStatusEvent: وضعیت Agent آپدیت شد.");

        } else if (event instanceof QueueMemberEvent) {
            // Broad match as well: it catches any QueueMemberEvent subtype that was not tested
            // before this point.
            System.out.println("QueueMemberEvent: رویدادی مرتبط با عضو صف.");

        } else if (event instanceof QueueMemberPauseEvent) {
            System.out.println("QueueMemberPauseEvent: pause/unpause برای Agent.");

        } else if (event instanceof QueueMemberPausedEvent) {
            System.out.println("QueueMemberPausedEvent: Agent pause شد.");

        } else if (event instanceof QueueMemberPenaltyEvent) {
            System.out.println("QueueMemberPenaltyEvent: تغییر penalty برای Agent.");

        } else if (event instanceof QueueMemberRemovedEvent) {
            System.out.println("QueueMemberRemovedEvent: عضوی از صف حذف شد.");

        } else if (event instanceof QueueParamsEvent) {
            System.out.println("QueueParamsEvent: پارامترهای صف دریافت شد.");

        } else if (event instanceof QueueStatusCompleteEvent) {
            System.out.println("QueueStatusCompleteEvent: ارسال وضعیت صف کامل شد.");

        } else if (event instanceof QueueSummaryCompleteEvent) {
            System.out.println("QueueSummaryCompleteEvent: خلاصه صف‌ها تکمیل شد.");

        } else if (event instanceof QueueSummaryEvent) {
            System.out.println("QueueSummaryEvent: خلاصه‌ای از صف.");

        }
    }
}
