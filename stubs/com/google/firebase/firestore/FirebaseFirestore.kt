// Stand-in for Firebase Firestore: an in-memory document store in this process (the game's server).
// Writes apply at once; the returned tasks are real play-services tasks, and their listeners and
// snapshot listeners run on the main looper, as on a phone.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap

/** The database: one per process. Tests seed it through its own calls (`collection(..).document(..).set(map)`). */
class FirebaseFirestore private constructor() {
    // collection path -> (document id -> fields); documents of a collection are kept in id order.
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val listeners = ArrayList<SnapshotRegistration>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? =
        collections[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))

    @Synchronized
    internal fun documentsOf(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        collections[collectionPath]?.map { it.key to it.value } ?: emptyList()

    /** Applies all [writes] (path -> new fields or, for merge, the fields to merge), or none when one merge target is missing. */
    @Synchronized
    internal fun write(writes: List<Triple<String, Map<String, Any?>, Boolean>>): Task<Void> {
        writes.firstOrNull { (path, _, merge) -> merge && read(path) == null }?.let { (path, _, _) ->
            return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        }
        val now = Timestamp.now()
        for ((path, fields, merge) in writes) {
            val old = read(path)
            val new = LinkedHashMap<String, Any?>()
            if (merge) new.putAll(old!!)
            // Keys are stored as given, so a dotted key sets a top-level field, not the nested one
            // that real update() reaches.
            fields.forEach { (k, v) -> new[k] = toStored(v, now) }
            collections.getOrPut(path.substringBeforeLast('/')) { TreeMap() }[path.substringAfterLast('/')] = new
            if (old != new) listeners.filter { it.path == path }.forEach { notify(it, new) }
        }
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = SnapshotRegistration(path, listener)
        listeners.add(registration)
        notify(registration, read(path))
        return registration
    }

    private fun notify(registration: SnapshotRegistration, data: Map<String, Any?>?) {
        val snapshot = DocumentSnapshot(data)
        Handler(Looper.getMainLooper()).post { if (registration.active) registration.listener.onEvent(snapshot, null) }
    }

    private inner class SnapshotRegistration(val path: String, val listener: EventListener<DocumentSnapshot>) : ListenerRegistration {
        @Volatile var active = true
        override fun remove() {
            synchronized(this@FirebaseFirestore) { active = false; listeners.remove(this) }
        }
    }

    companion object {
        private val theInstance by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = theInstance

        // Values are kept as the server keeps them: whole numbers as Long, fractions as Double,
        // lists and maps copied, a server timestamp as the write's time.
        private fun toStored(value: Any?, now: Timestamp): Any? = when (value) {
            is FieldValue -> now
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to toStored(it.value, now) }
            is Collection<*> -> value.mapTo(ArrayList()) { toStored(it, now) }
            is Array<*> -> value.mapTo(ArrayList()) { toStored(it, now) }
            else -> value
        }

        /** A fresh copy for a reader, so that changing what is read does not change the store. */
        internal fun copyOut(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(HashMap()) { it.key to copyOut(it.value) }
            is List<*> -> value.mapTo(ArrayList()) { copyOut(it) }
            else -> value
        }

        internal fun compare(a: Any?, b: Any?): Int = when {
            a is Number && b is Number ->
                if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is Boolean && b is Boolean -> a.compareTo(b)
            else -> typeOrder(a).compareTo(typeOrder(b))
        }

        private fun typeOrder(v: Any?): Int = when (v) {
            null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5
        }
    }
}

class FirebaseFirestoreException internal constructor(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Becomes the time of the write, as a [Timestamp]. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(db.read(path)))

    /** Writes the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> = db.write(listOf(Triple(path, data, false)))

    /** Merges the fields; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = db.write(listOf(Triple(path, data, true)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = db.listen(path, listener)
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, collectionPath, filters + (field to value), orders, max)

    fun orderBy(field: String, direction: Direction): Query =
        Query(db, collectionPath, filters, orders + (field to direction), max)

    /**
     * A limit of 0 gives no documents here; the real query rejects any limit below 1.
     */
    fun limit(limit: Number): Query = Query(db, collectionPath, filters, orders, limit.toLong())

    fun get(): Task<QuerySnapshot> {
        var docs = db.documentsOf(collectionPath).map { it.second }
        for ((field, value) in filters) {
            docs = docs.filter {
                it.containsKey(field) && (it[field] == value ||
                        (it[field] is Number && value is Number && FirebaseFirestore.compare(it[field], value) == 0))
            }
        }
        // As on the server, a document without an ordered field is left out.
        docs = docs.filter { doc -> orders.all { doc.containsKey(it.first) } }
        if (orders.isNotEmpty()) {
            docs = docs.sortedWith { a, b ->
                orders.asSequence().map { (field, dir) ->
                    FirebaseFirestore.compare(a[field], b[field]).let { if (dir == Direction.DESCENDING) -it else it }
                }.firstOrNull { it != 0 } ?: 0
            }
        }
        max?.let { docs = docs.take(it.toInt()) }
        return Tasks.forResult(QuerySnapshot(docs.map { DocumentSnapshot(it) }))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$collectionPath/$documentPath")
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    /**
     * A dotted name is one literal key here; the real snapshot reads it as a path into nested
     * maps.
     */
    operator fun get(field: String): Any? = FirebaseFirestore.copyOut(data?.get(field))

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getString(field: String): String? = get(field) as String?

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(private val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}

/** Updates that [commit] applies together, or not at all when one document does not exist. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<Triple<String, Map<String, Any?>, Boolean>>()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes.add(Triple(documentRef.path, data.toMap(), true))
        return this
    }

    fun commit(): Task<Void> = db.write(writes.toList())
}
