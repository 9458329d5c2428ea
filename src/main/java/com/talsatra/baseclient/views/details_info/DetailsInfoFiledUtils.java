/*
 * Builds the label/value rows shown in the details panel for knowledge items, folders, tickets,
 * ticket members and ticket tasks. createDetailsInfoFields checks the runtime type of the object
 * and hands it to one private builder. Each builder fills a fresh list of DetailsInfoField in a
 * fixed display order and reads its labels from the Context's string resources. Folder contents,
 * ticket members and the ticket-to-knowledge field merge have their own public entry points. Rows
 * made with the "MULTILINE" or "REVERSE" type string pick a different row layout in
 * DetailsInfoRecycleViewAdapter; all other rows use the regular layout.
 */
package com.talsatra.baseclient.views.details_info;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.talsatra.baseclient.R;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSizeable;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TimeUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DetailsInfoFiledUtils {

    /**
     * The instanceof checks run top to bottom and the first match wins. A null context or a null
     * object gives an immutable empty list, so callers must not add to the result in that case.
     */
    public static List<DetailsInfoField> createDetailsInfoFields(Context context, Object baseClass) {
        if (context == null || baseClass == null) {
            return Collections.emptyList();

        } else if (baseClass instanceof KnowledgeAssetArSceneEntityDB ||
                baseClass instanceof KnowledgeAssetEntityDB) {
            return createDetailsInfoFieldForSceneOrSite(context, (KnowledgeBaseEntityDB) baseClass);

        } else if (baseClass instanceof KnowledgeCustomFieldsEntityDB) {
            return createDetailsInfoFieldsForKnowledgeItem(context, (KnowledgeCustomFieldsEntityDB) baseClass);

        } else if (baseClass instanceof KnowledgeFolderEntityDB) {
            return createDetailsInfoFieldsForKnowledgeFolder(context, (KnowledgeFolderEntityDB) baseClass);

        } else if (baseClass instanceof Ticket) {
            return createDetailsInfoFieldsForTicket(context, (Ticket) baseClass);

        } else if (baseClass instanceof TicketTask) {
            return createDetailsInfoFieldsForTicketTask(context, (TicketTask) baseClass);

        }

        // Reached when the object matches none of the checks above. Here the result is null rather
        // than an empty list, so callers have to handle both.
        return null;
    }

    /**
     * Adds the site row only for AR scenes, followed by created, updated, owner and permission
     * rows. Permission shows the write label only when getEditingMode() equals the literal
     * "USERS_CAN_EDIT"; any other mode shows the read label.
     */
    private static List<DetailsInfoField> createDetailsInfoFieldForSceneOrSite(Context context, KnowledgeBaseEntityDB baseClass) {

        List<DetailsInfoField> listForView = new ArrayList<>();

        if (context == null) {
            return listForView;
        }

        // site field only for scene
        if (baseClass instanceof KnowledgeAssetArSceneEntityDB) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_site),
                    baseClass.getParentName()));
        }

        // created on
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_on),
                DateUtils.toDateTimeSortLocalized(baseClass.getCreated())));

        // last updateTime
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_last_update),
                DateUtils.toDateTimeSortLocalized(baseClass.getUpdated())));

        //owner
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_owner),
                baseClass.getOwner()));

        // permission
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_permission),
                context.getString(JavaUtils.equals(
                        baseClass.getEditingMode(),
                        "USERS_CAN_EDIT") ?
                        R.string.details_info_item_value_permission_write :
                        R.string.details_info_item_value_permission_read)));
        return listForView;
    }

    /**
     * Rows are added in display order: procedure name (procedure only), folder, dates, owner, then
     * the size, duration, version and sizeable rows for whichever types the item matches. Each
     * instanceof check is separate, so one item can get rows from more than one block.
     */
    private static List<DetailsInfoField> createDetailsInfoFieldsForKnowledgeItem(Context context, KnowledgeCustomFieldsEntityDB baseClass) {

        List<DetailsInfoField> listForView = new ArrayList<>();

        if (context == null) {
            return listForView;
        }

        // add item name as the first item for procedure
        boolean isProcedure = baseClass instanceof KnowledgeProcedureEntityDB;
        // The "MULTILINE" type makes the adapter use its multiline layout, which gives a long
        // procedure name room to wrap.
        if (isProcedure) {
            listForView.add(new DetailsInfoField(
                    "MULTILINE",
                    context.getString(R.string.details_info_item_title_procedure_name),
                    baseClass.getName()));
        }

        // parent folder
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_folder),
                baseClass.getParentName()));

        // created on
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_on),
                DateUtils.toDateTimeSortLocalized(baseClass.getCreatedOn())));

        // last updateTime
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_last_update),
                DateUtils.toDateTimeSortLocalized(baseClass.getUpdated())));

        //owner
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_owner),
                baseClass.getOwner()));

        // size of uri based items
        if (baseClass instanceof KnowledgeBaseUriEntityDB) {
            // readableFileSize turns a size of zero or less into "0" instead of passing it to the
            // platform formatter.
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_size),
                    readableFileSize(context, ((KnowledgeBaseUriEntityDB) baseClass).getSize())));
        }

        // duration (videos)
        if (baseClass instanceof KnowledgeVideoEntityDB) {
            KnowledgeVideoEntityDB video = ((KnowledgeVideoEntityDB) baseClass);
            // An hour in milliseconds is 3,600,000. A 90-minute video (5,400,000 ms) is at least
            // that, so it is formatted with hours, minutes and seconds. A 10-minute video (600,000
            // ms) is formatted with minutes and seconds only.
            String value = ResourcesManager.getString(
                    R.string.knowledge_video_length,
                    video.getLength() >= TimeUnit.HOURS.toMillis(1) ?
                            TimeUtils.getHMSFromDuration((long) video.getLength()) :
                            TimeUtils.getMSFromDuration((long) video.getLength()));
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_video_duration),
                    value));
        }

        // This reuses the flag computed before the first row, so the cast below only runs for
        // procedures.
        if (isProcedure) {
            //add version number
            KnowledgeProcedureEntityDB procedure = (KnowledgeProcedureEntityDB) baseClass;
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_version_number),
                    String.valueOf(procedure.getVersion())));

            // version description
            if (!TextUtils.isEmpty(procedure.getVersionDescription())) {
                listForView.add(new DetailsInfoField(
                        context.getString(R.string.details_info_item_title_version_name),
                        procedure.getVersionDescription()));
            }
        }

        // size of sizeable items
        if (baseClass instanceof KnowledgeSizeable) {
            // This check is separate from the KnowledgeBaseUriEntityDB check above. An item is
            // tested against each of them.
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_size),
                    readableFileSize(context, ((KnowledgeSizeable)baseClass).getSize())));
        }

        return listForView;
    }

    /**
     * Folder rows have the same shape as the scene rows without the site row, plus a size row at
     * the end. Permission uses the same "USERS_CAN_EDIT" test.
     */
    private static List<DetailsInfoField> createDetailsInfoFieldsForKnowledgeFolder(Context context, KnowledgeFolderEntityDB baseClass) {

        List<DetailsInfoField> listForView = new ArrayList<>();

        if (context == null) {
            return listForView;
        }

        // created on
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_on),
                DateUtils.toDateTimeSortLocalized(baseClass.getCreated())));

        // last updateTime
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_last_update),
                DateUtils.toDateTimeSortLocalized(baseClass.getUpdated())));

        //owner
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_owner),
                baseClass.getOwner()));

        // permission
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_permission),
                context.getString(JavaUtils.equals(
                        baseClass.getEditingMode(),
                        "USERS_CAN_EDIT") ?
                        R.string.details_info_item_value_permission_write :
                        R.string.details_info_item_value_permission_read)));

        // size
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_size),
                readableFileSize(context, baseClass.getSize())));


        return listForView;
    }

    /**
     * Sizes of zero or less return the literal "0". Positive sizes use
     * Formatter.formatShortFileSize, which formats them in the device locale with a short unit
     * suffix.
     */
    private static String readableFileSize(Context context, long size) {
        if (size <= 0) return "0";
        return Formatter.formatShortFileSize(context, size);
    }

    /**
     * Lists per-type child counts of a folder. A count is shown only when it is above zero, so a
     * folder where every count is zero gives an empty list.
     */
    public static List<DetailsInfoField> createDetailsInfoFieldsForKnowledgeFolderContent(Context context, KnowledgeFolderEntityDB baseClass) {

        List<DetailsInfoField> listForView = new ArrayList<>();
        // A null folder returns null. A null context returns an empty list. The folder check runs
        // first, so a call where both are null returns null.
        if (baseClass == null) {
            return null;
        }

        if (context == null) {
            return listForView;
        }

        // folder
        if (baseClass.getFolderCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.knowledge_folders),
                    String.valueOf(baseClass.getFolderCount())));
        }

        // procedure
        if (baseClass.getProcedureCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_tasks),
                    String.valueOf(baseClass.getProcedureCount())));
        }

        // snippet
        if (baseClass.getSnippetCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_snippets),
                    String.valueOf(baseClass.getSnippetCount())));
        }

        // video
        if (baseClass.getVideoCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_videos),
                    String.valueOf(baseClass.getVideoCount())));
        }

        // image
        if (baseClass.getImageCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_images),
                    String.valueOf(baseClass.getImageCount())));
        }

        // document
        if (baseClass.getDocumentCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_documents),
                    String.valueOf(baseClass.getDocumentCount())));
        }

        // audio
        if (baseClass.getAudioCount() > 0) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_audios),
                    String.valueOf(baseClass.getAudioCount())));
        }

        return listForView;
    }

    /**
     * Shows creator and creation time, then one of two rows chosen by isActive(). Active tickets
     * show the last message time as the last update. Inactive tickets show the closed-at time
     * instead.
     */
    private static List<DetailsInfoField> createDetailsInfoFieldsForTicket(Context context, Ticket baseClass) {
        List<DetailsInfoField> listForView = new ArrayList<>();

        if (context == null) {
            return listForView;
        }

        // created By
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_by),
                baseClass.getCreatedBy()));

        // created on
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_on),
                DateUtils.toDateTimeSortLocalized(baseClass.getCreatedOn())));
        if (baseClass.isActive()) {
            // last update
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_last_update),
                    DateUtils.toDateTimeSortLocalized(baseClass.getLastMessageTime())));
        } else {
            // closed at
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_closed_on),
                    DateUtils.toDateTimeSortLocalized(baseClass.getClosedAt())));
        }
        return listForView;
    }

    private static String calculateDuration(Ticket item) {
        long duration = TimeUtils.getCurrentTime();
        duration -= item.getLastMessageTime();
        duration += item.getDuration();

        return TimeUtils.getDHMFromDuration(duration);
    }

    /**
     * Builds one "REVERSE" row per participant who is in the ticket chat. The title is the display
     * name and the value is the role label. A null context or ticket returns an empty list.
     */
    public static List<DetailsInfoField> createDetailsInfoFiledsForTicketsMembers(Context context, Ticket ticket) {
        List<DetailsInfoField> listForView = new ArrayList<>();

        if (context == null || ticket == null) {
            return listForView;
        }

        List<Ticket.Participant> list = ticket.getParticipateList();
        if (list.size() > 0) {
            // sort by role: experts first, then end users before viewers; same role by display name
            if (list.size() > 1) {
                // Collections.sort reorders the list object returned by getParticipateList, in
                // place. Role pairs the comparator does not cover return 0, and because the sort
                // is stable those participants keep their incoming order.
                Collections.sort(list, (o1, o2) -> {
                    if (o1.getRole() == o2.getRole()) {
                        return o1.getDisplayName().compareTo(o2.getDisplayName());

                    } else if (o1.getRole() == GetUserDataResponse.UserTypes.SUPPORTER) {
                        return -1;
                    } else if (o2.getRole() == GetUserDataResponse.UserTypes.SUPPORTER) {
                        return 1;
                    } else if (o1.getRole() == GetUserDataResponse.UserTypes.SUPPORTEE && o2.getRole().isViewer()) {
                        return -1;
                    } else if (o1.getRole().isViewer() && o2.getRole() == GetUserDataResponse.UserTypes.SUPPORTEE) {
                        return 1;
                    }
                    return 0;
                });
            }


            // create a DetailsInfoField per each of the ticket member
            for (Ticket.Participant participant : list) {
                // Only the four states listed here produce a row. Every other state falls through
                // to default and is skipped.
                switch (participant.getParticipantState()) {
                    case PRESENT:
                    case END_USER_PRESENT:
                    case OWNER:
                    case END_USER_REQUESTED:
                        // add only participant that that inside a ticket chat
                        listForView.add(new DetailsInfoField("REVERSE", participant.getDisplayName(), getParticipantRole(context, participant.getRole())));
                        break;

                    default:
                        break;
                }

            }

        }

        return listForView;
    }

    /**
     * The task name comes first with the "MULTILINE" type, then the attached time shown as the
     * creation date. Version number always follows, and the version description only when it is
     * non-empty.
     */
    private static List<DetailsInfoField> createDetailsInfoFieldsForTicketTask(Context context, TicketTask task) {
        if (context == null || task == null) {
            return Collections.emptyList();


        }

        List<DetailsInfoField> listForView = new ArrayList<>();

        // add task name as the first item
        listForView.add(new DetailsInfoField(
                "MULTILINE",
                context.getString(R.string.details_info_item_title_procedure_name),
                task.getProcedureName()));

        // created on
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_created_on),
                DateUtils.toDateTimeSortLocalized(task.getAttachedTime())));


        // started on
        if (task.getTaskStartedTime() != 0) {
            // This row is added only when the started time is not zero.
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_task_started),
                    DateUtils.toDateTimeSortLocalized(task.getTaskStartedTime())));
        }

        // finished/canceled/deleted on
        if (task.isFinished() || task.isCanceled() || task.isDeleted()) {
            // Finished, canceled and deleted tasks all show their getTaskFinishedTime() value
            // under the same ended label.
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_task_ended),
                    DateUtils.toDateTimeSortLocalized(task.getTaskFinishedTime())));
        }

        //add version number
        listForView.add(new DetailsInfoField(
                context.getString(R.string.details_info_item_title_version_number),
                String.valueOf(task.getProcedureVersion())));

        // version description
        if (!TextUtils.isEmpty(task.getVersionDescription())) {
            listForView.add(new DetailsInfoField(
                    context.getString(R.string.details_info_item_title_version_name),
                    task.getVersionDescription()));
        }

        return listForView;
    }


    /**
     * A null role and any role not named below both map to the tech label. VIEWER and
     * EXTERNAL_VIEWER share the viewer label, and SUPPORTER maps to the expert label.
     */
    private static String getParticipantRole(Context context, GetUserDataResponse.UserTypes role) {
        if (role == null) {
            return context.getString(R.string.details_info_item_value_user_role_tech);
        }

        switch (role) {
            case VIEWER:
            case EXTERNAL_VIEWER: {
                return context.getString(R.string.details_info_item_value_user_role_viewer);
            }

            case SUPPORTER: {
                return context.getString(R.string.details_info_item_value_user_role_expert);
            }

            default: {
                return context.getString(R.string.details_info_item_value_user_role_tech);
            }
        }
    }

    /**
     * The ticket values are written into the knowledge Field objects themselves, and the same
     * knowledgeFields list is returned. For example, ticket field {id 7, "A"} with knowledge
     * fields ids [3, 7] sets the second field's value to "A". When the ticket list is null or
     * empty, knowledgeFields is returned untouched.
     */
    public static List<Field> getMergedTicketToKnowledgeFieldsList(List<BaseField> ticketFields, List<Field> knowledgeFields) {
        if (CollectionUtils.isEmpty(ticketFields)) {
            return knowledgeFields;
        }

        // override the original knowledge values with the ticket values (if exist)
        for (BaseField ticketField : ticketFields) {
            // Ticket fields whose id matches no knowledge field are ignored. If two ticket fields
            // share an id, the later one's value is the one that remains.
            final long fieldID = ticketField.getId();

            for (Field knowledgeField : knowledgeFields) {
                if (fieldID == knowledgeField.getId()) {
                    knowledgeField.setValue(ticketField.getValue());
                    // Stopping here means only the first knowledge field with a given id is
                    // updated. Any later duplicates keep their own values.
                    break;
                }
            }
        }

        return knowledgeFields;
    }
}
