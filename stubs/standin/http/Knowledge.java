/*
 * Stand-in knowledge base (part of the stand-in HTTP API, not the app): each workspace's tree of folders, files,
 * texts and procedures (with their steps and actions), loaded from the data file's "knowledge" section, its media
 * made by Media and kept in Storage; it changes as users add, edit, delete, like, favourite, view and save items
 * offline, and answers the paged change lists (added / edited / removed since a time) the app syncs from.
 */
package standin.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import standin.StandIns;

final class Knowledge {
    /** A refusal the API answers with its error envelope (716: no such item). */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Item {
        final int id;
        final int workspace;
        final String type;
        Integer parent;
        int owner;
        int order;
        JsonObject data;
        long created;
        long updated;
        Long deleted;
        int views;
        final Set<Integer> likedBy = new HashSet<>();
        final Set<Integer> viewedBy = new HashSet<>();
        final Set<Integer> offlineBy = new HashSet<>();
        /** user -> {time, 1 or 0}: when the user last set or cleared the item as a favourite. */
        final Map<Integer, long[]> favourites = new HashMap<>();

        Item(int id, int workspace, String type) {
            this.id = id;
            this.workspace = workspace;
            this.type = type;
        }

        String name() {
            return data.has("name") ? data.get("name").getAsString() : "";
        }

        boolean live() {
            return deleted == null;
        }
    }

    private static final Set<String> CONTAINERS = Set.of("SNIPPET", "PROCEDURE");
    private static final Set<String> PARTS = Set.of("PROCEDURE_STEP", "PROCEDURE_ACTION");
    private static final Set<String> SPATIAL = Set.of("ASSET", "SPATIAL_SCENE", "SPATIAL_NODE");

    private final StandIns standIns;
    private final Storage storage;
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private int nextId = 1001;
    private long lastChange;
    private long lastCursor;

    Knowledge(StandIns standIns, Storage storage) throws IOException {
        this.standIns = standIns;
        this.storage = storage;
        JsonArray tree = standIns.data.has("knowledge") ? standIns.data.getAsJsonArray("knowledge") : new JsonArray();
        int order = 0;
        for (JsonElement element : tree) {
            JsonObject top = element.getAsJsonObject();
            load(top, top.get("workspace").getAsInt(), top.get("owner").getAsInt(), null, order++);
        }
        for (Item item : items.values()) if (item.type.equals("PROCEDURE")) writeProcedureFile(item);
    }

    private void load(JsonObject source, int workspace, int owner, Integer parent, int order) throws IOException {
        Item item = new Item(nextId++, workspace, source.get("type").getAsString());
        item.parent = parent;
        item.owner = source.has("owner") ? source.get("owner").getAsInt() : owner;
        item.order = order;
        item.data = source.deepCopy();
        for (String key : new String[]{"items", "workspace", "owner", "file", "lines", "type"}) item.data.remove(key);
        item.created = item.updated = stamp();
        if (source.has("file")) keepFile(item, source);
        items.put(item.id, item);
        if (source.has("items")) {
            int childOrder = 0;
            for (JsonElement child : source.getAsJsonArray("items")) {
                load(child.getAsJsonObject(), workspace, item.owner, item.id, childOrder++);
            }
        }
    }

    /** Makes the item's file (PNG, PDF or MP4, by its name's extension) and a thumbnail, and stores them. */
    private void keepFile(Item item, JsonObject source) throws IOException {
        String file = source.get("file").getAsString();
        String key = Storage.basePath(item.workspace) + "knowledge/" + file;
        byte[] bytes;
        String contentType;
        if (file.endsWith(".png")) {
            bytes = Media.png(item.name(), 800, 600);
            contentType = "image/png";
        } else if (file.endsWith(".mp4")) {
            bytes = Media.mp4(item.name(), source.has("length") ? source.get("length").getAsInt() : 2);
            contentType = "video/mp4";
        } else if (file.endsWith(".pdf")) {
            List<String> lines = new ArrayList<>();
            lines.add(item.name());
            if (source.has("lines")) for (JsonElement line : source.getAsJsonArray("lines")) lines.add(line.getAsString());
            bytes = Media.pdf(lines);
            contentType = "application/pdf";
        } else {
            throw new IOException("the stand-in makes .png, .mp4 and .pdf files, not " + file);
        }
        storage.put(key, bytes, contentType);
        item.data.addProperty("url", Storage.cdnUrl(key));
        item.data.addProperty("size", bytes.length);
        if (!file.endsWith(".pdf")) {
            String thumbnail = key.substring(0, key.lastIndexOf('.')) + "-thumbnail.png";
            storage.put(thumbnail, Media.png(item.name(), 200, 150), "image/png");
            item.data.addProperty("thumbnail", Storage.cdnUrl(thumbnail));
        }
    }

    /** A time for a change: after every earlier change and after every cursor already handed out. */
    private synchronized long stamp() {
        lastChange = Math.max(System.currentTimeMillis(), Math.max(lastChange, lastCursor) + 1);
        return lastChange;
    }

    /** The time a change list is complete up to. */
    private synchronized long cursor() {
        lastCursor = Math.max(System.currentTimeMillis(), lastChange);
        return lastCursor;
    }

    // ---- queries ----

    /** Items directly in a folder (null: the root), in the workspace. */
    synchronized JsonObject folder(int workspace, int user, Integer folderId, Map<String, String> query) throws Refusal {
        if (folderId != null) container(workspace, folderId, "FOLDER");
        return page(workspace, user, query, item -> Objects.equals(item.parent, folderId)
                && !PARTS.contains(item.type) && !SPATIAL.contains(item.type), false);
    }

    /** Every item of the workspace but spatial ones (the full sync); its pages count their own items. */
    synchronized JsonObject all(int workspace, int user, Map<String, String> query) {
        return page(workspace, user, query, item -> !SPATIAL.contains(item.type), true);
    }

    synchronized JsonObject assets(int workspace, int user, Map<String, String> query) {
        return page(workspace, user, query, item -> SPATIAL.contains(item.type), false);
    }

    /** Items whose name or description holds the query, in the parent folder's tree (-1: everywhere). */
    synchronized JsonObject search(int workspace, int user, Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int parent = parseInt(query.getOrDefault("parent", "-1"));
        return page(workspace, user, query, item -> !PARTS.contains(item.type) && !SPATIAL.contains(item.type)
                && (parent <= 0 || within(item, parent))
                && (item.name().toLowerCase(Locale.ROOT).contains(text) || string(item.data, "description")
                .toLowerCase(Locale.ROOT).contains(text)), false);
    }

    /** The items of snippets and procedures: every part below each (steps, their actions and files). */
    synchronized JsonObject containerItems(int workspace, int user, List<Integer> containerIds, Map<String, String> query)
            throws Refusal {
        for (int id : containerIds) container(workspace, id, null);
        return page(workspace, user, query, item -> containerIds.stream().anyMatch(id -> item.id != id && within(item, id)),
                false);
    }

    /** The parts of the snippets and procedures directly in a folder. */
    synchronized JsonObject folderContainerItems(int workspace, int user, int folderId, Map<String, String> query)
            throws Refusal {
        container(workspace, folderId, "FOLDER");
        List<Integer> containers = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.workspace == workspace && item.live() && CONTAINERS.contains(item.type)
                    && Integer.valueOf(folderId).equals(item.parent)) containers.add(item.id);
        }
        return containerItems(workspace, user, containers, query);
    }

    /** The user's favourites: set since the time given (added), cleared since (removed), or edited since. */
    synchronized JsonObject favourites(int workspace, int user, Map<String, String> query) {
        long since = parseLong(query.getOrDefault("last_update", "0"));
        long until = query.containsKey("last_update_end") ? parseLong(query.get("last_update_end")) : Long.MAX_VALUE;
        List<JsonObject> added = new ArrayList<>();
        List<JsonObject> edited = new ArrayList<>();
        List<JsonObject> removed = new ArrayList<>();
        long cursor = cursor();
        for (Item item : sorted(workspace)) {
            long[] favourite = item.favourites.get(user);
            if (favourite == null || !types(query).test(item)) continue;
            boolean changed = favourite[0] > since && favourite[0] <= until;
            if (favourite[1] == 1 && item.live()) {
                if (changed) added.add(json(item, user));
                else if (item.updated > since && item.updated <= until) edited.add(json(item, user));
            } else if (changed || (item.deleted != null && item.deleted > since && item.deleted <= until)) {
                removed.add(json(item, user));
            }
        }
        return wrapper(query, cursor, added, edited, removed, false);
    }

    synchronized JsonObject item(int workspace, int user, int id) throws Refusal {
        Item item = find(workspace, id);
        JsonObject json = json(item, user);
        if (item.type.equals("PROCEDURE")) json.add("items", parts(item, user));
        return json;
    }

    /** The sum of the sizes of the files in a folder's tree. */
    synchronized long folderSize(int workspace, int id) throws Refusal {
        Item folder = find(workspace, id);
        long size = 0;
        for (Item item : items.values()) {
            if (item.live() && item.id != folder.id && within(item, folder.id) && item.data.has("size")) {
                size += item.data.get("size").getAsLong();
            }
        }
        return size;
    }

    // ---- changes ----

    /** A new item (an uploaded file or a folder) in a folder the user may add to. */
    synchronized JsonObject add(int workspace, int user, String type, JsonObject payload) throws Refusal {
        Integer parent = payload.has("parentId") && !payload.get("parentId").isJsonNull() ? payload.get("parentId").getAsInt()
                : null;
        if (parent != null) {
            Item folder = container(workspace, parent, "FOLDER");
            if (folder.owner != user && !"USERS_CAN_EDIT".equals(string(folder.data, "editingMode"))
                    && !permitted(workspace, user, "MANAGE_KNOWLEDGE")) {
                throw new Refusal(403, "You cannot add items to " + folder.name());
            }
        } else if (!permitted(workspace, user, "EDIT_KNOWLEDGE") && !permitted(workspace, user, "MANAGE_KNOWLEDGE")) {
            throw new Refusal(403, "You cannot add items to the knowledge base");
        }
        Item item = new Item(nextId++, workspace, type);
        item.parent = parent;
        item.owner = user;
        item.order = (int) items.values().stream().filter(other -> other.live() && Objects.equals(other.parent, parent)).count();
        item.data = new JsonObject();
        apply(item, payload);
        if (!item.data.has("sharingMode")) item.data.addProperty("sharingMode", "ORGANIZATION");
        item.created = item.updated = stamp();
        items.put(item.id, item);
        touch(parent);
        return json(item, user);
    }

    /** New details for an item its owner (or a knowledge manager) edits. */
    synchronized JsonObject edit(int workspace, int user, String type, int id, JsonObject payload) throws Refusal {
        Item item = find(workspace, id);
        if (!item.type.equals(type)) throw new Refusal(716, "No " + type.toLowerCase(Locale.ROOT) + " " + id);
        if (item.owner != user && !permitted(workspace, user, "MANAGE_KNOWLEDGE")) {
            throw new Refusal(403, "Only the owner can change " + item.name());
        }
        apply(item, payload);
        item.updated = stamp();
        if (item.type.equals("PROCEDURE")) writeProcedureFile(item);
        return json(item, user);
    }

    /** Deletes the items (and everything below them) that the user owns or manages; the rest are refused. */
    synchronized void delete(int workspace, int user, List<Integer> ids) throws Refusal {
        List<Item> doomed = new ArrayList<>();
        for (int id : ids) {
            Item item = find(workspace, id);
            if (item.owner != user && !permitted(workspace, user, "MANAGE_KNOWLEDGE")) {
                throw new Refusal(403, "Only the owner can delete " + item.name());
            }
            doomed.add(item);
        }
        long now = stamp();
        for (Item item : items.values()) {
            if (item.live() && doomed.stream().anyMatch(gone -> within(item, gone.id))) item.deleted = item.updated = now;
        }
        for (Item item : doomed) touch(item.parent);
    }

    /** A user's VIEW, LIKE, FAVORITE or SAVE_OFFLINE on one item; gives the item as the user now sees it. */
    synchronized JsonObject act(int workspace, int user, int id, String action, boolean value) throws Refusal {
        Item item = find(workspace, id);
        switch (action) {
            case "VIEW":
                if (value && item.viewedBy.add(user)) item.views++;
                break;
            case "LIKE":
                if (value) item.likedBy.add(user);
                else item.likedBy.remove(user);
                break;
            case "FAVORITE":
                item.favourites.put(user, new long[]{stamp(), value ? 1 : 0});
                break;
            case "SAVE_OFFLINE":
                if (value) item.offlineBy.add(user);
                else item.offlineBy.remove(user);
                break;
            default:
                throw new Refusal(400, "Unknown action " + action);
        }
        item.updated = stamp();
        return json(item, user);
    }

    /** The same action on several items (and on the parts of the snippets and procedures among them). */
    synchronized long actOnAll(int workspace, int user, List<Integer> ids, String action, boolean value) throws Refusal {
        for (int id : ids) {
            Item item = find(workspace, id);
            act(workspace, user, id, action, value);
            if (CONTAINERS.contains(item.type)) {
                for (Item part : new ArrayList<>(items.values())) {
                    if (part.live() && part.id != id && within(part, id)) act(workspace, user, part.id, action, value);
                }
            }
        }
        return cursor();
    }

    /** The payload's fields on the item: names, texts, file addresses, sharing, and custom-field values. */
    private void apply(Item item, JsonObject payload) {
        for (String key : new String[]{"name", "description", "thumbnail", "url", "sub_type", "sharingMode",
                "editingMode", "location", "timeTaken", "body"}) {
            if (payload.has(key) && !payload.get(key).isJsonNull()) item.data.add(key, payload.get(key));
        }
        for (String key : new String[]{"size", "length"}) {
            if (payload.has(key) && payload.get(key).getAsDouble() > 0) item.data.add(key, payload.get(key));
        }
        if (payload.has("annotationData") && payload.get("annotationData").isJsonPrimitive()) {
            JsonElement annotations = JsonParser.parseString(payload.get("annotationData").getAsString());
            if (annotations.isJsonObject()) item.data.add("annotationData", annotations);
        }
        if (payload.has("values") && payload.get("values").isJsonArray()) {
            JsonArray fields = new JsonArray();
            for (JsonElement value : payload.getAsJsonArray("values")) {
                JsonObject field = value.getAsJsonObject();
                String fieldType = fieldType(item.workspace, field.get("id").getAsLong());
                if (fieldType == null || !field.has("value") || field.get("value").isJsonNull()) continue;
                JsonObject stored = field.deepCopy();
                stored.addProperty("type", fieldType);
                fields.add(stored);
            }
            item.data.add("fields", fields);
        }
        if (payload.has("parentId") && !payload.get("parentId").isJsonNull() && item.parent != null) {
            int parent = payload.get("parentId").getAsInt();
            Item folder = items.get(parent);
            if (parent != item.parent && folder != null && folder.live() && folder.type.equals("FOLDER")) {
                touch(item.parent);
                item.parent = parent;
                touch(parent);
            }
        }
    }

    /** The type of the organization's knowledge custom field with this id, or null. */
    private String fieldType(int workspace, long id) {
        JsonObject organization = Api.organization(standIns.data, workspace);
        if (organization == null || !organization.has("customFieldsKnowledge")) return null;
        for (JsonElement definition : organization.getAsJsonArray("customFieldsKnowledge")) {
            if (definition.getAsJsonObject().get("id").getAsLong() == id) {
                return definition.getAsJsonObject().get("type").getAsString();
            }
        }
        return null;
    }

    /** A folder's own time moves on when what it holds changes (its counts do). */
    private void touch(Integer folderId) {
        Item folder = folderId == null ? null : items.get(folderId);
        if (folder != null) folder.updated = stamp();
    }

    /** Keeps the procedure as a file in storage, as workbox tasks name it (Http.procedureUrl). */
    private void writeProcedureFile(Item procedure) {
        JsonObject json = json(procedure, 0);
        json.add("items", parts(procedure, 0));
        try {
            storage.put(procedureKey(procedure.workspace, procedure.id),
                    Http.GSON.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String procedureKey(int workspace, int procedureId) {
        return Storage.basePath(workspace) + "procedures/" + procedureId + ".json";
    }

    // ---- helpers ----

    private JsonArray parts(Item container, int user) {
        JsonArray parts = new JsonArray();
        for (Item item : sorted(container.workspace)) {
            if (item.live() && item.id != container.id && within(item, container.id)) parts.add(json(item, user));
        }
        return parts;
    }

    /** One page of the candidates that changed in (last_update, last_update_end], as added, edited and removed. */
    private JsonObject page(int workspace, int user, Map<String, String> query, Predicate<Item> candidate,
                            boolean countPageOnly) {
        long since = parseLong(query.getOrDefault("last_update", "0"));
        long until = query.containsKey("last_update_end") ? parseLong(query.get("last_update_end")) : Long.MAX_VALUE;
        long cursor = cursor();
        List<JsonObject> added = new ArrayList<>();
        List<JsonObject> edited = new ArrayList<>();
        List<JsonObject> removed = new ArrayList<>();
        for (Item item : sorted(workspace)) {
            if (!candidate.test(item) || !types(query).test(item)) continue;
            if (!item.live()) {
                if (item.deleted > since && item.deleted <= until && item.created <= since) removed.add(json(item, user));
            } else if (item.created > since && item.created <= until) {
                added.add(json(item, user));
            } else if (item.created <= since && item.updated > since && item.updated <= until) {
                edited.add(json(item, user));
            }
        }
        return wrapper(query, cursor, added, edited, removed, countPageOnly);
    }

    private static JsonObject wrapper(Map<String, String> query, long cursor, List<JsonObject> added,
                                      List<JsonObject> edited, List<JsonObject> removed, boolean countPageOnly) {
        int page = parseInt(query.getOrDefault("page", "0"));
        int size = Math.max(1, parseInt(query.getOrDefault("page_size", "100")));
        List<JsonObject[]> all = new ArrayList<>();
        for (JsonObject item : added) all.add(new JsonObject[]{item, null, null});
        for (JsonObject item : edited) all.add(new JsonObject[]{null, item, null});
        for (JsonObject item : removed) all.add(new JsonObject[]{null, null, item});
        JsonArray[] lists = {new JsonArray(), new JsonArray(), new JsonArray()};
        int onPage = 0;
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            for (int list = 0; list < 3; list++) if (all.get(i)[list] != null) lists[list].add(all.get(i)[list]);
            onPage++;
        }
        JsonObject items = new JsonObject();
        items.add("added", lists[0]);
        items.add("removed", lists[2]);
        items.add("edited", lists[1]);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("total", countPageOnly ? onPage : all.size());
        wrapper.addProperty("page", page);
        wrapper.addProperty("cursor", cursor);
        wrapper.add("items", items);
        return wrapper;
    }

    private static Predicate<Item> types(Map<String, String> query) {
        String types = query.get("type");
        if (types == null || types.isEmpty()) return item -> true;
        Set<String> wanted = Set.of(types.split(","));
        return item -> wanted.contains(item.type);
    }

    private List<Item> sorted(int workspace) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) if (item.workspace == workspace) list.add(item);
        list.sort(Comparator.comparingInt(item -> item.id));
        return list;
    }

    /** True when the item is the one with this id or lies below it. */
    private boolean within(Item item, int ancestor) {
        for (Item at = item; at != null; at = at.parent == null ? null : items.get(at.parent)) {
            if (at.id == ancestor) return true;
        }
        return false;
    }

    private Item find(int workspace, int id) throws Refusal {
        Item item = items.get(id);
        if (item == null || item.workspace != workspace || !item.live()) throw new Refusal(716, "No knowledge item " + id);
        return item;
    }

    private Item container(int workspace, int id, String type) throws Refusal {
        Item item = find(workspace, id);
        if (type != null ? !item.type.equals(type) : !CONTAINERS.contains(item.type)) {
            throw new Refusal(716, "No " + (type == null ? "snippet or procedure" : type.toLowerCase(Locale.ROOT)) + " " + id);
        }
        return item;
    }

    private boolean permitted(int workspace, int user, String permission) {
        for (JsonElement granted : Api.knowledgePermissions(standIns.data, workspace, user)) {
            if (granted.getAsString().equals(permission)) return true;
        }
        return false;
    }

    /** The item as the user sees it (with the user's own like, favourite, view and offline marks). */
    private JsonObject json(Item item, int user) {
        JsonObject json = item.data.deepCopy();
        json.addProperty("id", item.id);
        json.addProperty("type", item.type);
        if (item.parent != null) {
            json.addProperty("parent", item.parent);
            json.addProperty("parentName", items.get(item.parent).name());
        }
        JsonObject owner = standIns.accounts.user(item.owner);
        json.addProperty("owner", owner == null ? "" : owner.get("name").getAsString());
        json.addProperty("ownerId", item.owner);
        json.addProperty("orderIndex", item.order);
        json.addProperty("created", item.created);
        json.addProperty("updated", item.updated);
        if (item.deleted != null) json.addProperty("deleted", item.deleted);
        json.addProperty("likes", item.likedBy.size());
        json.addProperty("views", item.views);
        json.addProperty("iLiked", item.likedBy.contains(user));
        json.addProperty("iViewed", item.viewedBy.contains(user));
        long[] favourite = item.favourites.get(user);
        json.addProperty("myFavorite", favourite != null && favourite[1] == 1);
        json.addProperty("saveOffline", item.offlineBy.contains(user));
        if (item.type.equals("FOLDER")) json.add("count", counts(item));
        return json;
    }

    private JsonObject counts(Item folder) {
        Map<String, String> names = Map.of("FOLDER", "folderCount", "VIDEO", "videoCount", "SNIPPET", "snippetCount",
                "DOCUMENT", "documentCount", "DATAPULSE", "datapulseCount", "AUDIO", "audioCount", "IMAGE", "imageCount",
                "PROCEDURE", "procedureCount");
        JsonObject counts = new JsonObject();
        for (String name : names.values()) counts.addProperty(name, 0);
        for (Item item : items.values()) {
            if (item.live() && Integer.valueOf(folder.id).equals(item.parent) && names.containsKey(item.type)) {
                String name = names.get(item.type);
                counts.addProperty(name, counts.get(name).getAsInt() + 1);
            }
        }
        return counts;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
