package com.talsatra.common.utils;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.CustomFieldType;
import com.talsatra.common.model.Field;
import com.talsatra.common.model.LightAssetField;
import com.talsatra.common.model.LightCheckField;
import com.talsatra.common.model.LightField;
import com.talsatra.common.model.LightListField;
import com.talsatra.common.model.LightTextField;
import com.talsatra.common.model.LightUrgentCheckField;
import com.talsatra.common.model.MandatoryStatus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rules about tickets: who the logged-in user is in a ticket, how a ticket is titled, and its
 * custom fields. The organization configuration defines the custom fields (full Field objects);
 * tickets and knowledge items hold only their values, as light fields matched by field id.
 */
public class TicketUtils {

    private static final String DESCRIPTION_FIELD_NAME = "description";

    private TicketUtils() {
    }

    //region Participants

    /**
     * The logged-in user's participant entry, or null when the user is not in the ticket.
     */
    public static Ticket.Participant getLoggedInUserAsParticipant(Ticket ticket) {
        if (ticket == null || ticket.getParticipateList() == null) {
            return null;
        }
        for (Ticket.Participant participant : ticket.getParticipateList()) {
            if (FBStateManager.getInstance().isLoggedInUser(participant.getId())) {
                return participant;
            }
        }
        return null;
    }

    /**
     * True when the logged-in user takes part in the ticket now, not only in its history.
     */
    public static boolean isLoggedInUserPresentInTicket(Ticket ticket) {
        Ticket.Participant participant = getLoggedInUserAsParticipant(ticket);
        return participant != null && participant.getParticipantState() != Ticket.Participant.ParticipantStates.HISTORY_USER;
    }

    public static boolean isLoggedInUserSupporteeInTicket(Ticket ticket) {
        Ticket.Participant participant = getLoggedInUserAsParticipant(ticket);
        return participant != null && participant.getRole() == GetUserDataResponse.UserTypes.SUPPORTEE;
    }

    /**
     * A group chat has more than two present participants.
     */
    public static boolean isGroupChat(Ticket ticket) {
        return getPresentParticipants(ticket, false).size() > 2;
    }

    /**
     * A request still waiting for the logged-in user, who is not yet in the ticket.
     */
    public static boolean isIncomingRequest(Ticket ticket) {
        return ticket.getStatus() == Ticket.Status.REPORTED && !isLoggedInUserPresentInTicket(ticket);
    }

    /**
     * True when an end user takes part in the ticket.
     */
    public static boolean isEndUserTicket(Ticket ticket) {
        if (ticket == null || ticket.getParticipateList() == null) {
            return false;
        }
        for (Ticket.Participant participant : ticket.getParticipateList()) {
            Ticket.Participant.ParticipantStates state = participant.getParticipantState();
            if (participant.getRole() == GetUserDataResponse.UserTypes.END_USER
                    || state == Ticket.Participant.ParticipantStates.END_USER_PRESENT
                    || state == Ticket.Participant.ParticipantStates.END_USER_REQUESTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * A ticket can be streamed while it is open and the logged-in user is present in it.
     */
    public static boolean isActiveForStreaming(Ticket ticket) {
        return ticket != null && ticket.isActive() && isLoggedInUserPresentInTicket(ticket);
    }

    /**
     * The name of the first present participant other than the logged-in user, or null.
     */
    public static String getOtherParticipantDisplayName(Ticket ticket) {
        List<Ticket.Participant> others = getPresentParticipants(ticket, true);
        return others.isEmpty() ? null : others.get(0).getDisplayName();
    }

    /**
     * The names of the present participants other than the logged-in user, comma separated. With
     * nobody else (a memo, for example), the ticket id title.
     */
    public static String getTicketParticipantDisplayName(Ticket ticket) {
        List<String> names = new ArrayList<>();
        for (Ticket.Participant participant : getPresentParticipants(ticket, true)) {
            if (!TextUtils.isEmpty(participant.getDisplayName())) {
                names.add(participant.getDisplayName());
            }
        }
        return names.isEmpty() ? getTicketIdAsTitle(ticket.getTicketId()) : TextUtils.join(", ", names);
    }

    private static List<Ticket.Participant> getPresentParticipants(Ticket ticket, boolean withoutLoggedInUser) {
        List<Ticket.Participant> present = new ArrayList<>();
        if (ticket == null || ticket.getParticipateList() == null) {
            return present;
        }
        for (Ticket.Participant participant : ticket.getParticipateList()) {
            if (participant.getParticipantState() == Ticket.Participant.ParticipantStates.HISTORY_USER
                    || (withoutLoggedInUser && FBStateManager.getInstance().isLoggedInUser(participant.getId()))) {
                continue;
            }
            present.add(participant);
        }
        return present;
    }

    /**
     * Unread count of the logged-in user in a map keyed by user id, or -1 when it has none.
     */
    public static int getUnreadMessagesByCurrentUser(Map<String, Integer> unreadMap) {
        GetUserDataResponse userData = FBStateManager.getInstance().getUserData();
        if (unreadMap == null || userData == null) {
            return -1;
        }
        Integer unread = unreadMap.get(String.valueOf(userData.getUserId()));
        return unread == null ? -1 : unread;
    }

    //endregion

    //region Ids and texts

    /**
     * 0, the id of no ticket, when there is no ticket.
     */
    public static int getTicketId(Ticket ticket) {
        return ticket == null ? 0 : ticket.getTicketId();
    }

    /**
     * The id title of the ticket, or null without a ticket.
     */
    public static String getTicketIdString(Ticket ticket) {
        return ticket == null ? null : getTicketIdAsTitle(ticket.getTicketId());
    }

    /**
     * "#" and the id; empty for a ticket not yet created (negative id).
     */
    public static String getTicketIdAsTitle(int ticketId) {
        return ticketId < 0 ? "" : "#" + ticketId;
    }

    /**
     * The ticket's text custom field named "description" and its value. Both are null when the
     * organization defines no such field; the value is null when the ticket has none.
     */
    public static Pair<Field, String> getDisplayedDescription(Ticket ticket) {
        for (Field field : getCustomFields(ticket)) {
            if (CustomFieldType.TEXT.equals(field.getType()) && DESCRIPTION_FIELD_NAME.equalsIgnoreCase(field.getName())) {
                return new Pair<>(field, (String) field.getValue());
            }
        }
        return new Pair<>(null, null);
    }

    //endregion

    //region Custom fields

    public static List<Field> getCustomFields(Ticket ticket) {
        return getCustomFields(ticket, false);
    }

    /**
     * The organization's ticket (or knowledge) custom fields in display order, each a copy that
     * carries the holder's value. A null holder gives the fields without values.
     */
    public static List<Field> getCustomFields(CustomFieldsHolder holder, boolean useKnowledgeCustomFields) {
        OrganizationConfigurationResponse config = PersistenceManager.getInstance().getOrganizationConfiguration();
        List<BaseField> definitions = null;
        if (config != null) {
            definitions = useKnowledgeCustomFields ? config.getCustomFieldsKnowledge() : config.getCustomFields();
        }
        return getCustomFields(definitions, holder == null ? null : holder.getFields());
    }

    /**
     * Copies of the field definitions in display order, each with the value of the field of the
     * same id in values (no value when it has none). Definitions that are not full fields are
     * left out.
     */
    public static List<Field> getCustomFields(List<BaseField> definitions, List<? extends BaseField> values) {
        List<Field> fields = new ArrayList<>();
        if (definitions == null) {
            return fields;
        }
        Gson gson = new Gson();
        for (BaseField definition : definitions) {
            if (!(definition instanceof Field)) {
                continue;
            }
            Field field = gson.fromJson(gson.toJson(definition), (Class<? extends Field>) definition.getClass());
            BaseField valueField = findById(values, field.getId());
            field.setValue(valueField == null ? null : valueField.getValue());
            fields.add(field);
        }
        Collections.sort(fields, new Field.OrderIndexComparator());
        return fields;
    }

    private static BaseField findById(Collection<? extends BaseField> fields, long id) {
        if (fields != null) {
            for (BaseField field : fields) {
                if (field != null && field.getId() == id) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * The values of updatedFields on the organization's current fields, as light fields. Values
     * of fields the organization no longer defines are dropped.
     */
    public static List<BaseField> mergeUpdatedFields(List<BaseField> updatedFields, boolean useKnowledgeCustomFields) {
        OrganizationConfigurationResponse config = PersistenceManager.getInstance().getOrganizationConfiguration();
        List<BaseField> definitions = null;
        if (config != null) {
            definitions = useKnowledgeCustomFields ? config.getCustomFieldsKnowledge() : config.getCustomFields();
        }
        return convertToLightFields(getCustomFields(definitions, updatedFields));
    }

    /**
     * True when no field mandatory on creation lacks a value.
     */
    public static boolean isAllMandatoryFieldsAreFilledInNewTicket(List<Field> fields) {
        if (fields != null) {
            for (Field field : fields) {
                if (MandatoryStatus.MANDATORY_ON_CREATION.equals(field.getMandatory()) && isFieldValueMissing(field)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A text is missing when empty, a list when nothing is selected, a check box when not checked,
     * an asset when none is chosen.
     */
    public static boolean isFieldValueMissing(BaseField field) {
        Object value = field.getValue();
        if (value == null) {
            return true;
        }
        switch (field.getType() == null ? "" : field.getType()) {
            case CustomFieldType.TEXT:
                return TextUtils.isEmpty(((String) value).trim());
            case CustomFieldType.LIST:
                return ((List<?>) value).isEmpty();
            case CustomFieldType.BOOLEAN:
            case CustomFieldType.URGENT:
                return !((Boolean) value);
            default:
                return false;
        }
    }

    /**
     * The value-only form of each field (id, type and value); fields of an unknown type are left
     * out.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseField> List<T> convertToLightFields(List<? extends BaseField> fields) {
        List<T> lightFields = new ArrayList<>();
        if (fields == null) {
            return lightFields;
        }
        for (BaseField field : fields) {
            LightField lightField = toLightField(field);
            if (lightField != null) {
                lightFields.add((T) lightField);
            }
        }
        return lightFields;
    }

    /**
     * Light fields are kept as they are; full fields are converted.
     */
    public static List<LightField> convertBaseToLightFields(List<BaseField> fields) {
        return convertToLightFields(fields);
    }

    @SuppressWarnings("unchecked")
    private static LightField toLightField(BaseField field) {
        if (field instanceof LightField) {
            return (LightField) field;
        }
        LightField lightField;
        switch (field.getType() == null ? "" : field.getType()) {
            case CustomFieldType.TEXT:
                lightField = new LightTextField();
                break;
            case CustomFieldType.LIST:
                lightField = new LightListField();
                break;
            case CustomFieldType.BOOLEAN:
                lightField = new LightCheckField();
                break;
            case CustomFieldType.URGENT:
                lightField = new LightUrgentCheckField();
                break;
            case CustomFieldType.ASSET:
                lightField = new LightAssetField();
                break;
            default:
                return null;
        }
        lightField.setId(field.getId());
        lightField.setType(field.getType());
        lightField.setValue(field.getValue());
        return lightField;
    }

    //endregion
}
