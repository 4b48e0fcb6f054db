/*
 * native-lib: the timetable engine behind TransitService.
 *
 * The timetable file (transit.dat) is an SQLite database with the schema in transit.sql, opened
 * read-only by openLibrary and closed by shutdownLibrary. Each query reads rows into plain C++
 * structs first and then builds the Java objects (Stop, Route, TripDep, Trip, StopPattern, Suburb,
 * Agency) on the calling thread, so FindClass resolves them through TransitService's own class
 * loader. Text crosses as UTF-16 both ways. Units are the callers': coordinates in millionths of a
 * degree, Stop.time in minutes after the service day's midnight, TripDep/Trip times in epoch ms.
 */
#include "info_nornevik_core_service_TransitService.h"

#include <sqlite3.h>
#include <sys/stat.h>

#include <algorithm>
#include <cmath>
#include <map>
#include <set>
#include <string>
#include <vector>

namespace {

sqlite3 *db = nullptr;

const char *const VERSION = "native-lib 1.0";
const jlong DAY_MS = 86400000LL;

void throwNew(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = env->FindClass(className);
    if (cls != nullptr) {
        env->ThrowNew(cls, message);
        env->DeleteLocalRef(cls);
    }
}

/* A prepared statement on the open timetable. A query before openLibrary, or SQL the file does not
 * answer, leaves an IllegalStateException pending and ok() false. */
class Stmt
{
public:
    Stmt(JNIEnv *env, const char *sql) : env(env)
    {
        if (env->ExceptionCheck()) {
            return;
        }
        if (db == nullptr) {
            throwNew(env, "java/lang/IllegalStateException", "timetable not open");
        }
        else if (sqlite3_prepare_v2(db, sql, -1, &st, nullptr) != SQLITE_OK) {
            throwNew(env, "java/lang/IllegalStateException", sqlite3_errmsg(db));
            st = nullptr;
        }
    }
    ~Stmt() { sqlite3_finalize(st); }
    Stmt(const Stmt &) = delete;
    Stmt &operator=(const Stmt &) = delete;

    bool ok() const { return st != nullptr && !env->ExceptionCheck(); }

    /* reset and bind do nothing on a statement that failed to prepare */
    void reset()
    {
        if (st != nullptr) {
            sqlite3_reset(st);
            sqlite3_clear_bindings(st);
        }
    }

    void bind(int i, jint v)
    {
        if (st != nullptr) {
            sqlite3_bind_int(st, i, v);
        }
    }

    void bind(int i, const std::u16string &s)
    {
        if (st != nullptr) {
            sqlite3_bind_text16(st, i, s.data(), (int) (s.size() * 2), SQLITE_TRANSIENT);
        }
    }

    /* A null string binds NULL, which matches nothing. */
    void bind(int i, jstring s)
    {
        if (st == nullptr) {
            return;
        }
        if (s == nullptr) {
            sqlite3_bind_null(st, i);
            return;
        }
        const jchar *chars = env->GetStringChars(s, nullptr);
        if (chars == nullptr) {
            return;
        }
        sqlite3_bind_text16(st, i, chars, env->GetStringLength(s) * 2, SQLITE_TRANSIENT);
        env->ReleaseStringChars(s, chars);
    }

    /* true on a row; false when done, or on an error (then an exception is pending) */
    bool step()
    {
        if (!ok()) {
            return false;
        }
        int rc = sqlite3_step(st);
        if (rc == SQLITE_ROW) {
            return true;
        }
        if (rc != SQLITE_DONE) {
            throwNew(env, "java/lang/IllegalStateException", sqlite3_errmsg(db));
        }
        return false;
    }

    int integer(int col) const { return sqlite3_column_int(st, col); }

    std::u16string text(int col) const
    {
        const char16_t *p = static_cast<const char16_t *>(sqlite3_column_text16(st, col));
        if (p == nullptr) {
            return std::u16string();
        }
        return std::u16string(p, sqlite3_column_bytes16(st, col) / 2);
    }

    int columns() const { return sqlite3_column_count(st); }

private:
    JNIEnv *env;
    sqlite3_stmt *st = nullptr;
};

/* ---- rows read from the timetable ---- */

struct StopRow
{
    int id = 0, lat = 0, lon = 0, parentId = 0, isStation = 0, time = 0, sequence = 0;
    std::u16string stopId, name, suburb, parentStopId, parentName;
    std::vector<int> routes, references;
};

struct RouteRow
{
    int id = 0, type = 0, agency = 0;
    std::u16string routeId, agencyName, shortName, longName, color, textColor;
};

struct TripDepRow
{
    int id = 0, agencyId = 0, routeId = 0, routeType = 0, direction = 0, today = 0, rollover = 0;
    int stopSequence = 0, isTerminus = 0;
    long long depTime = 0;
    std::u16string tripId, routeShortName, headsign, routeColor, routeColorText, stopName, stopIdent;
};

struct TripRow
{
    int id = 0, agencyId = 0, routeId = 0, routeType = 0, direction = 0, time = 0, stopId = 0;
    int reverseStopId = 0, today = 0, rollover = 0, stopSequence = 0, isTerminus = 0;
    int startDate = 0, endDate = 0, arrStopIndex = -1, depStopIndex = -1;
    long long arrTime = 0, depTime = 0;
    int depLat = 0, depLon = 0, arrLat = 0, arrLon = 0;
    std::u16string tripId, routeShortName, headsign, routeColor, routeColorText;
    std::u16string depStopIdent, arrStopIdent, depStopName, arrStopName;
};

struct PatternRow
{
    int id = 0, start = 0, end = 0, tally = 0;
    StopRow dep, arr, parentDep, parentArr;
    double depDistance = -1, arrDistance = -1, parentDepDistance = -1, parentArrDistance = -1;
    std::vector<RouteRow> routes;
};

struct NamedRow
{
    int id = 0;
    std::u16string code, name;
};

/* Columns 0-9 of every stop query; time and sequence follow as 10 and 11 where a query has them. */
#define STOP_COLS "SELECT s.id, s.stop_id, s.name, s.lat, s.lon, IFNULL(b.name, ''), IFNULL(s.parent_id, 0)," \
    " IFNULL(ps.stop_id, ''), IFNULL(ps.name, ''), s.is_station"
#define STOP_FROM " FROM stop s LEFT JOIN suburb b ON b.id = s.suburb_id LEFT JOIN stop ps ON ps.id = s.parent_id"
#define ROUTE_COLS "SELECT r.id, r.route_id, r.type, r.agency_id, a.name, r.short_name, r.long_name, r.color, r.text_color" \
    " FROM route r JOIN agency a ON a.id = r.agency_id"
#define ROUTE_ORDER " ORDER BY a.name, r.short_name, r.id"
/* The internal ids of the stop numbered by parameter N and of its children, if it is a station. */
#define STOP_AND_CHILDREN(N) "(SELECT id FROM stop WHERE stop_id = " N \
    " UNION SELECT c.id FROM stop c JOIN stop ps ON ps.id = c.parent_id WHERE ps.stop_id = " N ")"

StopRow readStop(const Stmt &q)
{
    StopRow r;
    r.id = q.integer(0);
    r.stopId = q.text(1);
    r.name = q.text(2);
    r.lat = q.integer(3);
    r.lon = q.integer(4);
    r.suburb = q.text(5);
    r.parentId = q.integer(6);
    r.parentStopId = q.text(7);
    r.parentName = q.text(8);
    r.isStation = q.integer(9);
    if (q.columns() > 11) {
        r.time = q.integer(10);
        r.sequence = q.integer(11);
    }
    return r;
}

RouteRow readRoute(const Stmt &q)
{
    RouteRow r;
    r.id = q.integer(0);
    r.routeId = q.text(1);
    r.type = q.integer(2);
    r.agency = q.integer(3);
    r.agencyName = q.text(4);
    r.shortName = q.text(5);
    r.longName = q.text(6);
    r.color = q.text(7);
    r.textColor = q.text(8);
    return r;
}

/* Reads every row of a bound statement. */
template <class Row, class Read>
std::vector<Row> readAll(Stmt &q, Read read)
{
    std::vector<Row> rows;
    while (q.step()) {
        rows.push_back(read(q));
    }
    return rows;
}

/* Fills each stop's routes (route ids calling at it or at its children) and references (the ids
 * of its child stops). */
void addLinks(JNIEnv *env, std::vector<StopRow> &stops)
{
    Stmt routes(env, "SELECT DISTINCT t.route_id FROM stop_time st JOIN trip t ON t.id = st.trip_id"
                     " WHERE st.stop_id IN (SELECT id FROM stop WHERE id = ?1 OR parent_id = ?1) ORDER BY t.route_id");
    Stmt children(env, "SELECT id FROM stop WHERE parent_id = ?1 ORDER BY id");
    for (StopRow &s : stops) {
        routes.reset();
        routes.bind(1, s.id);
        while (routes.step()) {
            s.routes.push_back(routes.integer(0));
        }
        children.reset();
        children.bind(1, s.id);
        while (children.step()) {
            s.references.push_back(children.integer(0));
        }
    }
}

/* Reads the stops of a bound stop query, with their links. */
std::vector<StopRow> readStops(JNIEnv *env, Stmt &q)
{
    std::vector<StopRow> rows = readAll<StopRow>(q, readStop);
    if (!env->ExceptionCheck()) {
        addLinks(env, rows);
    }
    return rows;
}

std::vector<std::u16string> readStrings(JNIEnv *env, jobjectArray array)
{
    std::vector<std::u16string> out;
    jsize n = env->GetArrayLength(array);
    for (jsize i = 0; i < n; i++) {
        jstring s = static_cast<jstring>(env->GetObjectArrayElement(array, i));
        if (s != nullptr) {
            const jchar *chars = env->GetStringChars(s, nullptr);
            if (chars != nullptr) {
                out.emplace_back(reinterpret_cast<const char16_t *>(chars), env->GetStringLength(s));
                env->ReleaseStringChars(s, chars);
            }
            env->DeleteLocalRef(s);
        }
    }
    return out;
}

/* Stops numbered by the given stop ids, in the order asked; unknown ids are left out. */
std::vector<StopRow> stopsByStopIds(JNIEnv *env, jobjectArray stopIds)
{
    std::vector<StopRow> rows;
    if (stopIds == nullptr) {
        throwNew(env, "java/lang/NullPointerException", "stopIds");
        return rows;
    }
    std::vector<std::u16string> ids = readStrings(env, stopIds);
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.stop_id = ?1");
    for (const std::u16string &id : ids) {
        q.reset();
        q.bind(1, id);
        if (q.step()) {
            rows.push_back(readStop(q));
        }
    }
    if (!env->ExceptionCheck()) {
        addLinks(env, rows);
    }
    return rows;
}

/* Distance in metres between two points given in millionths of a degree. */
double distance(int lat1, int lon1, int lat2, int lon2)
{
    const double rad = 3.14159265358979323846 / 180e6;
    double x = (lon2 - lon1) * rad * std::cos((lat1 + lat2) / 2.0 * rad);
    double y = (lat2 - lat1) * rad;
    return std::sqrt(x * x + y * y) * 6371000.0;
}

/* ---- Java objects ---- */

class JClass
{
public:
    JClass(JNIEnv *env, const char *name) : env(env)
    {
        cls = env->FindClass(name);
        if (cls != nullptr) {
            init = env->GetMethodID(cls, "<init>", "()V");
        }
    }
    ~JClass()
    {
        if (cls != nullptr) {
            env->DeleteLocalRef(cls);
        }
    }
    JClass(const JClass &) = delete;
    JClass &operator=(const JClass &) = delete;

    bool ok() const { return cls != nullptr && init != nullptr && !env->ExceptionCheck(); }

    jfieldID field(const char *name, const char *sig)
    {
        return (cls == nullptr || env->ExceptionCheck()) ? nullptr : env->GetFieldID(cls, name, sig);
    }

    jobject create() { return env->NewObject(cls, init); }

    void set(jobject o, jfieldID f, jint v) { env->SetIntField(o, f, v); }
    void set(jobject o, jfieldID f, jlong v) { env->SetLongField(o, f, v); }
    void set(jobject o, jfieldID f, jdouble v) { env->SetDoubleField(o, f, v); }

    void set(jobject o, jfieldID f, const std::u16string &s)
    {
        jstring js = env->NewString(reinterpret_cast<const jchar *>(s.data()), (jsize) s.size());
        if (js != nullptr) {
            env->SetObjectField(o, f, js);
            env->DeleteLocalRef(js);
        }
    }

    void set(jobject o, jfieldID f, const std::vector<int> &v)
    {
        jintArray a = env->NewIntArray((jsize) v.size());
        if (a != nullptr) {
            if (!v.empty()) {
                env->SetIntArrayRegion(a, 0, (jsize) v.size(), reinterpret_cast<const jint *>(v.data()));
            }
            env->SetObjectField(o, f, a);
            env->DeleteLocalRef(a);
        }
    }

    JNIEnv *env;
    jclass cls = nullptr;
    jmethodID init = nullptr;
};

#define STR "Ljava/lang/String;"

class StopClass : public JClass
{
public:
    explicit StopClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/Stop")
    {
        id = field("id", "I");
        parentId = field("parentId", "I");
        stopId = field("stopId", STR);
        parentStopId = field("parentStopId", STR);
        lat = field("lat", "D");
        lon = field("lon", "D");
        name = field("name", STR);
        parentName = field("parentName", STR);
        suburb = field("suburb", STR);
        time = field("time", "I");
        sequence = field("sequence", "I");
        isStation = field("isStation", "I");
        routes = field("routes", "[I");
        references = field("references", "[I");
    }

    jobject make(const StopRow &r)
    {
        jobject o = create();
        if (o == nullptr) {
            return nullptr;
        }
        set(o, id, r.id);
        set(o, parentId, r.parentId);
        set(o, stopId, r.stopId);
        set(o, parentStopId, r.parentStopId);
        set(o, lat, (jdouble) r.lat);
        set(o, lon, (jdouble) r.lon);
        set(o, name, r.name);
        set(o, parentName, r.parentName);
        set(o, suburb, r.suburb);
        set(o, time, r.time);
        set(o, sequence, r.sequence);
        set(o, isStation, r.isStation);
        set(o, routes, r.routes);
        set(o, references, r.references);
        return o;
    }

    jfieldID id, parentId, stopId, parentStopId, lat, lon, name, parentName, suburb, time, sequence,
        isStation, routes, references;
};

class RouteClass : public JClass
{
public:
    explicit RouteClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/Route")
    {
        id = field("id", "I");
        routeId = field("routeId", STR);
        type = field("type", "I");
        agency = field("agency", "I");
        agencyName = field("agencyName", STR);
        shortName = field("shortName", STR);
        longName = field("longName", STR);
        routeColor = field("routeColor", STR);
        routeColorText = field("routeColorText", STR);
    }

    jobject make(const RouteRow &r)
    {
        jobject o = create();
        if (o == nullptr) {
            return nullptr;
        }
        set(o, id, r.id);
        set(o, routeId, r.routeId);
        set(o, type, r.type);
        set(o, agency, r.agency);
        set(o, agencyName, r.agencyName);
        set(o, shortName, r.shortName);
        set(o, longName, r.longName);
        set(o, routeColor, r.color);
        set(o, routeColorText, r.textColor);
        return o;
    }

    jfieldID id, routeId, type, agency, agencyName, shortName, longName, routeColor, routeColorText;
};

class TripDepClass : public JClass
{
public:
    explicit TripDepClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/TripDep")
    {
        id = field("id", "I");
        tripId = field("tripId", STR);
        agencyId = field("agencyId", "I");
        routeId = field("routeId", "I");
        routeType = field("routeType", "I");
        routeShortName = field("routeShortName", STR);
        direction = field("direction", "I");
        headsign = field("headsign", STR);
        today = field("today", "I");
        rollover = field("rollover", "I");
        routeColor = field("routeColor", STR);
        routeColorText = field("routeColorText", STR);
        stopSequence = field("stopSequence", "I");
        isTerminus = field("isTerminus", "I");
        depTime = field("depTime", "J");
        stopName = field("stopName", STR);
        stopIdent = field("stopIdent", STR);
    }

    jobject make(const TripDepRow &r)
    {
        jobject o = create();
        if (o == nullptr) {
            return nullptr;
        }
        set(o, id, r.id);
        set(o, tripId, r.tripId);
        set(o, agencyId, r.agencyId);
        set(o, routeId, r.routeId);
        set(o, routeType, r.routeType);
        set(o, routeShortName, r.routeShortName);
        set(o, direction, r.direction);
        set(o, headsign, r.headsign);
        set(o, today, r.today);
        set(o, rollover, r.rollover);
        set(o, routeColor, r.routeColor);
        set(o, routeColorText, r.routeColorText);
        set(o, stopSequence, r.stopSequence);
        set(o, isTerminus, r.isTerminus);
        set(o, depTime, (jlong) r.depTime);
        set(o, stopName, r.stopName);
        set(o, stopIdent, r.stopIdent);
        return o;
    }

    jfieldID id, tripId, agencyId, routeId, routeType, routeShortName, direction, headsign, today,
        rollover, routeColor, routeColorText, stopSequence, isTerminus, depTime, stopName, stopIdent;
};

class TripClass : public JClass
{
public:
    explicit TripClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/Trip")
    {
        id = field("id", "I");
        tripId = field("tripId", STR);
        agencyId = field("agencyId", "I");
        routeId = field("routeId", "I");
        routeType = field("routeType", "I");
        routeShortName = field("routeShortName", STR);
        direction = field("direction", "I");
        time = field("time", "I");
        stopId = field("stopId", "I");
        reverseStopId = field("reverseStopId", "I");
        headsign = field("headsign", STR);
        today = field("today", "I");
        rollover = field("rollover", "I");
        routeColor = field("routeColor", STR);
        routeColorText = field("routeColorText", STR);
        stopSequence = field("stopSequence", "I");
        isTerminus = field("isTerminus", "I");
        startDate = field("startDate", "I");
        endDate = field("endDate", "I");
        arrTime = field("arrTime", "J");
        depTime = field("depTime", "J");
        arrStopIndex = field("arrStopIndex", "I");
        depStopIndex = field("depStopIndex", "I");
        depStopIdent = field("depStopIdent", STR);
        arrStopIdent = field("arrStopIdent", STR);
        depStopName = field("depStopName", STR);
        arrStopName = field("arrStopName", STR);
        depLat = field("depLat", "D");
        depLon = field("depLon", "D");
        arrLat = field("arrLat", "D");
        arrLon = field("arrLon", "D");
    }

    jobject make(const TripRow &r)
    {
        jobject o = create();
        if (o == nullptr) {
            return nullptr;
        }
        set(o, id, r.id);
        set(o, tripId, r.tripId);
        set(o, agencyId, r.agencyId);
        set(o, routeId, r.routeId);
        set(o, routeType, r.routeType);
        set(o, routeShortName, r.routeShortName);
        set(o, direction, r.direction);
        set(o, time, r.time);
        set(o, stopId, r.stopId);
        set(o, reverseStopId, r.reverseStopId);
        set(o, headsign, r.headsign);
        set(o, today, r.today);
        set(o, rollover, r.rollover);
        set(o, routeColor, r.routeColor);
        set(o, routeColorText, r.routeColorText);
        set(o, stopSequence, r.stopSequence);
        set(o, isTerminus, r.isTerminus);
        set(o, startDate, r.startDate);
        set(o, endDate, r.endDate);
        set(o, arrTime, (jlong) r.arrTime);
        set(o, depTime, (jlong) r.depTime);
        set(o, arrStopIndex, r.arrStopIndex);
        set(o, depStopIndex, r.depStopIndex);
        set(o, depStopIdent, r.depStopIdent);
        set(o, arrStopIdent, r.arrStopIdent);
        set(o, depStopName, r.depStopName);
        set(o, arrStopName, r.arrStopName);
        set(o, depLat, (jdouble) r.depLat);
        set(o, depLon, (jdouble) r.depLon);
        set(o, arrLat, (jdouble) r.arrLat);
        set(o, arrLon, (jdouble) r.arrLon);
        return o;
    }

    jfieldID id, tripId, agencyId, routeId, routeType, routeShortName, direction, time, stopId,
        reverseStopId, headsign, today, rollover, routeColor, routeColorText, stopSequence,
        isTerminus, startDate, endDate, arrTime, depTime, arrStopIndex, depStopIndex, depStopIdent,
        arrStopIdent, depStopName, arrStopName, depLat, depLon, arrLat, arrLon;
};

class SuburbClass : public JClass
{
public:
    explicit SuburbClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/Suburb")
    {
        suburbId = field("suburbId", "I");
        name = field("name", STR);
    }

    jobject make(const NamedRow &r)
    {
        jobject o = create();
        if (o != nullptr) {
            set(o, suburbId, r.id);
            set(o, name, r.name);
        }
        return o;
    }

    jfieldID suburbId, name;
};

class AgencyClass : public JClass
{
public:
    explicit AgencyClass(JNIEnv *env) : JClass(env, "info/nornevik/core/util/Agency")
    {
        id = field("id", "I");
        agencyId = field("agencyId", STR);
        name = field("name", STR);
    }

    jobject make(const NamedRow &r)
    {
        jobject o = create();
        if (o != nullptr) {
            set(o, id, r.id);
            set(o, agencyId, r.code);
            set(o, name, r.name);
        }
        return o;
    }

    jfieldID id, agencyId, name;
};

/* Builds a Java array of the class's objects, one per row; null if anything failed. */
template <class Cls, class Row>
jobjectArray toArray(JNIEnv *env, Cls &cls, const std::vector<Row> &rows)
{
    if (!cls.ok()) {
        return nullptr;
    }
    jobjectArray array = env->NewObjectArray((jsize) rows.size(), cls.cls, nullptr);
    if (array == nullptr) {
        return nullptr;
    }
    for (size_t i = 0; i < rows.size(); i++) {
        jobject o = cls.make(rows[i]);
        if (o == nullptr || env->ExceptionCheck()) {
            env->DeleteLocalRef(array);
            return nullptr;
        }
        env->SetObjectArrayElement(array, (jsize) i, o);
        env->DeleteLocalRef(o);
    }
    return array;
}

jobjectArray stopArray(JNIEnv *env, const std::vector<StopRow> &rows)
{
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    StopClass cls(env);
    return toArray(env, cls, rows);
}

jobjectArray routeArray(JNIEnv *env, const std::vector<RouteRow> &rows)
{
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    RouteClass cls(env);
    return toArray(env, cls, rows);
}

jobject firstStop(JNIEnv *env, const std::vector<StopRow> &rows)
{
    if (env->ExceptionCheck() || rows.empty()) {
        return nullptr;
    }
    StopClass cls(env);
    return cls.ok() ? cls.make(rows[0]) : nullptr;
}

/* Routes of the given route ids (the feed's), in the order asked; unknown ids are left out. */
std::vector<RouteRow> routesByRouteIds(JNIEnv *env, jobjectArray routeIds)
{
    std::vector<RouteRow> rows;
    if (routeIds == nullptr) {
        throwNew(env, "java/lang/NullPointerException", "routeIds");
        return rows;
    }
    std::vector<std::u16string> ids = readStrings(env, routeIds);
    Stmt q(env, ROUTE_COLS " WHERE r.route_id = ?1");
    for (const std::u16string &id : ids) {
        q.reset();
        q.bind(1, id);
        if (q.step()) {
            rows.push_back(readRoute(q));
        }
    }
    return rows;
}

/* One stop by internal id, with its links; false if there is none. */
bool stopById(JNIEnv *env, int id, StopRow &out)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.id = ?1");
    q.bind(1, id);
    std::vector<StopRow> rows = readStops(env, q);
    if (rows.empty()) {
        return false;
    }
    out = rows[0];
    return true;
}

} // namespace

#define JNI_METHOD(name) JNICALL Java_info_nornevik_core_service_TransitService_##name

/* The library's name and version and the SQLite version it reads the timetable with. */
JNIEXPORT jstring JNI_METHOD(stringFromJNI)(JNIEnv *env, jobject)
{
    std::string version = std::string(VERSION) + " (SQLite " + sqlite3_libversion() + ")";
    return env->NewStringUTF(version.c_str());
}

/* Opens the timetable read-only: 0 opened; -2 no such file; -3 its length is not fsize;
 * -1000 - the SQLite error code when SQLite cannot open or read it (-1026: not a database). */
JNIEXPORT jint JNI_METHOD(openLibrary)(JNIEnv *env, jobject, jstring dbPath, jlong fsize)
{
    if (dbPath == nullptr) {
        throwNew(env, "java/lang/NullPointerException", "dbPath");
        return -1;
    }
    if (db != nullptr) {
        sqlite3_close(db);
        db = nullptr;
    }
    const char *path = env->GetStringUTFChars(dbPath, nullptr);
    if (path == nullptr) {
        return -1;
    }
    struct stat info;
    int status = 0;
    if (stat(path, &info) != 0 || !S_ISREG(info.st_mode)) {
        status = -2;
    }
    else if ((jlong) info.st_size != fsize) {
        status = -3;
    }
    else {
        sqlite3 *handle = nullptr;
        int rc = sqlite3_open_v2(path, &handle, SQLITE_OPEN_READONLY | SQLITE_OPEN_FULLMUTEX, nullptr);
        if (rc == SQLITE_OK) {
            /* a file that is not a database fails here, at its first read */
            rc = sqlite3_exec(handle, "SELECT count(*) FROM sqlite_master", nullptr, nullptr, nullptr);
        }
        if (rc == SQLITE_OK) {
            db = handle;
        }
        else {
            sqlite3_close(handle);
            status = -1000 - (rc & 0xff);
        }
    }
    env->ReleaseStringUTFChars(dbPath, path);
    return status;
}

/* Closes the timetable: 0 closed, -1 it was not open. */
JNIEXPORT jint JNI_METHOD(shutdownLibrary)(JNIEnv *, jobject)
{
    if (db == nullptr) {
        return -1;
    }
    sqlite3_close(db);
    db = nullptr;
    return 0;
}

/* The stop with this internal id, or null. */
JNIEXPORT jobject JNI_METHOD(findStop)(JNIEnv *env, jobject, jint stopId)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.id = ?1");
    q.bind(1, stopId);
    return firstStop(env, readStops(env, q));
}

/* Every stop, by name. */
JNIEXPORT jobjectArray JNI_METHOD(findAllStops)(JNIEnv *env, jobject)
{
    Stmt q(env, STOP_COLS STOP_FROM " ORDER BY s.name, s.id");
    return stopArray(env, readStops(env, q));
}

/* The stops and stations inside the box (a station's platforms are its references, not listed). */
JNIEXPORT jobjectArray JNI_METHOD(findStops)(JNIEnv *env, jobject, jint sLat, jint nLat, jint wLon, jint eLon)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.parent_id IS NULL AND s.lat BETWEEN ?1 AND ?2"
                " AND s.lon BETWEEN ?3 AND ?4 ORDER BY s.id");
    q.bind(1, sLat);
    q.bind(2, nLat);
    q.bind(3, wLon);
    q.bind(4, eLon);
    return stopArray(env, readStops(env, q));
}

/* The stops with these stop numbers, in the order asked. */
JNIEXPORT jobjectArray JNI_METHOD(findStopsById)(JNIEnv *env, jobject, jobjectArray reqStops)
{
    return stopArray(env, stopsByStopIds(env, reqStops));
}

/* The stops a route calls at, in calling order; time and sequence are its first call there. */
JNIEXPORT jobjectArray JNI_METHOD(findRouteStops)(JNIEnv *env, jobject, jint routeId)
{
    Stmt q(env, STOP_COLS ", MIN(st.departure), MIN(st.sequence)" STOP_FROM
                " JOIN stop_time st ON st.stop_id = s.id JOIN trip t ON t.id = st.trip_id"
                " WHERE t.route_id = ?1 GROUP BY s.id ORDER BY MIN(st.sequence), s.id");
    q.bind(1, routeId);
    return stopArray(env, readStops(env, q));
}

/* The child stops of a station, by name; parentType, when above 0, caps how many (the callers
 * pass the station's child count or 100). */
JNIEXPORT jobjectArray JNI_METHOD(findChildStops)(JNIEnv *env, jobject, jint parentId, jint parentType)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.parent_id = ?1 ORDER BY s.name, s.id LIMIT ?2");
    q.bind(1, parentId);
    q.bind(2, parentType > 0 ? parentType : -1);
    return stopArray(env, readStops(env, q));
}

/* The stops of a suburb that departures leave from (stations left out), by name. */
JNIEXPORT jobjectArray JNI_METHOD(findSuburbStops)(JNIEnv *env, jobject, jint suburbId)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.suburb_id = ?1 AND s.is_station = 0 ORDER BY s.name, s.id");
    q.bind(1, suburbId);
    return stopArray(env, readStops(env, q));
}

/* The stop with this stop number, or null. */
JNIEXPORT jobject JNI_METHOD(findStopById)(JNIEnv *env, jobject, jstring stopId)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.stop_id = ?1");
    q.bind(1, stopId);
    return firstStop(env, readStops(env, q));
}

/* Trips from startId to endId (stop numbers; a station stands for its platforms) on the service
 * day dateInt/dow, given in curSecs (yyyyMMdd) as TransitService passes it, and trips of the day
 * before (lastSecs, lastDow) that leave after its midnight. routeIds (the feed's) limit the
 * routes when given. One journey per trip, by departure; times in epoch ms from baseSecs, the
 * service day's midnight. */
JNIEXPORT jobjectArray JNI_METHOD(findStopNextJourneys)(JNIEnv *env, jobject, jobjectArray routeIds,
        jstring startId, jstring endId, jint curSecs, jint lastSecs, jbyte dow, jbyte lastDow, jlong baseSecs)
{
    std::set<std::u16string> routes;
    if (routeIds != nullptr) {
        for (const std::u16string &id : readStrings(env, routeIds)) {
            routes.insert(id);
        }
    }
    Stmt q(env, "SELECT t.id, t.trip_id, r.agency_id, r.id, r.type, r.short_name, t.direction | (t.wheelchair = 1) * 2,"
                " t.headsign, r.color, r.text_color, r.route_id, d.sequence, d.departure, ds.id, ds.stop_id, ds.name,"
                " ds.lat, ds.lon, a.sequence, a.arrival, xs.id, xs.stop_id, xs.name, xs.lat, xs.lon, t.start_date,"
                " t.end_date, a.sequence = (SELECT MAX(sequence) FROM stop_time WHERE trip_id = t.id)"
                " FROM stop_time d JOIN stop ds ON ds.id = d.stop_id"
                " JOIN stop_time a ON a.trip_id = d.trip_id AND a.sequence > d.sequence JOIN stop xs ON xs.id = a.stop_id"
                " JOIN trip t ON t.id = d.trip_id JOIN route r ON r.id = t.route_id"
                " WHERE d.stop_id IN " STOP_AND_CHILDREN("?1") " AND a.stop_id IN " STOP_AND_CHILDREN("?2")
                " AND (t.days & ?3) != 0 AND ?4 BETWEEN t.start_date AND t.end_date AND d.departure >= ?5"
                " ORDER BY d.departure, t.id, d.sequence, a.sequence");
    std::vector<TripRow> rows;
    std::set<std::pair<int, int>> seen;
    for (int rollover = 0; rollover <= 1; rollover++) {
        q.reset();
        q.bind(1, startId);
        q.bind(2, endId);
        q.bind(3, (rollover ? lastDow : dow) & 0x7f);
        q.bind(4, rollover ? lastSecs : curSecs);
        q.bind(5, rollover ? 1440 : 0);
        jlong base = rollover ? baseSecs - DAY_MS : baseSecs;
        while (q.step()) {
            if (!routes.empty() && routes.count(q.text(10)) == 0) {
                continue;
            }
            if (!seen.insert(std::make_pair(rollover, q.integer(0))).second) {
                continue;
            }
            TripRow r;
            r.id = q.integer(0);
            r.tripId = q.text(1);
            r.agencyId = q.integer(2);
            r.routeId = q.integer(3);
            r.routeType = q.integer(4);
            r.routeShortName = q.text(5);
            r.direction = q.integer(6);
            r.headsign = q.text(7);
            r.routeColor = q.text(8);
            r.routeColorText = q.text(9);
            r.stopSequence = r.depStopIndex = q.integer(11);
            r.time = q.integer(12);
            r.depTime = base + q.integer(12) * 60000LL;
            r.stopId = q.integer(13);
            r.depStopIdent = q.text(14);
            r.depStopName = q.text(15);
            r.depLat = q.integer(16);
            r.depLon = q.integer(17);
            r.arrStopIndex = q.integer(18);
            r.arrTime = base + q.integer(19) * 60000LL;
            r.reverseStopId = q.integer(20);
            r.arrStopIdent = q.text(21);
            r.arrStopName = q.text(22);
            r.arrLat = q.integer(23);
            r.arrLon = q.integer(24);
            r.startDate = q.integer(25);
            r.endDate = q.integer(26);
            r.isTerminus = q.integer(27);
            r.today = rollover ? 0 : 1;
            r.rollover = rollover;
            rows.push_back(r);
        }
    }
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    std::stable_sort(rows.begin(), rows.end(), [](const TripRow &a, const TripRow &b) { return a.depTime < b.depTime; });
    TripClass cls(env);
    return toArray(env, cls, rows);
}

/* Stop pairs that one route links: a stop in the start box (ss..se) with a later stop of the same
 * trips in the end box (es..ee), with the routes and the number of trips between them, nearest
 * first (distances in metres from the start and end points, to the stops and their stations). */
JNIEXPORT jobjectArray JNI_METHOD(findStopPatterns)(JNIEnv *env, jobject, jint startLat, jint startLon,
        jint endLat, jint endLon, jint ssLat, jint snLat, jint swLon, jint seLon, jint esLat, jint enLat,
        jint ewLon, jint eeLon)
{
    Stmt q(env, "SELECT d.stop_id, a.stop_id, t.route_id, COUNT(DISTINCT t.id)"
                " FROM stop ds JOIN stop_time d ON d.stop_id = ds.id"
                " JOIN stop_time a ON a.trip_id = d.trip_id AND a.sequence > d.sequence"
                " JOIN stop xs ON xs.id = a.stop_id JOIN trip t ON t.id = d.trip_id"
                " WHERE ds.lat BETWEEN ?1 AND ?2 AND ds.lon BETWEEN ?3 AND ?4"
                " AND xs.lat BETWEEN ?5 AND ?6 AND xs.lon BETWEEN ?7 AND ?8"
                " GROUP BY d.stop_id, a.stop_id, t.route_id ORDER BY d.stop_id, a.stop_id, t.route_id");
    q.bind(1, ssLat);
    q.bind(2, snLat);
    q.bind(3, swLon);
    q.bind(4, seLon);
    q.bind(5, esLat);
    q.bind(6, enLat);
    q.bind(7, ewLon);
    q.bind(8, eeLon);
    std::vector<PatternRow> patterns;
    std::map<int, RouteRow> routes;
    while (q.step()) {
        int dep = q.integer(0), arr = q.integer(1);
        if (patterns.empty() || patterns.back().start != dep || patterns.back().end != arr) {
            patterns.emplace_back();
            patterns.back().start = dep;
            patterns.back().end = arr;
        }
        patterns.back().tally += q.integer(3);
        RouteRow route;
        route.id = q.integer(2);
        patterns.back().routes.push_back(route);
        routes[route.id] = route;
    }
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    Stmt rq(env, ROUTE_COLS " WHERE r.id = ?1");
    for (auto &entry : routes) {
        rq.reset();
        rq.bind(1, entry.first);
        if (rq.step()) {
            entry.second = readRoute(rq);
        }
    }
    for (PatternRow &p : patterns) {
        for (RouteRow &r : p.routes) {
            r = routes[r.id];
        }
        stopById(env, p.start, p.dep);
        stopById(env, p.end, p.arr);
        p.depDistance = distance(startLat, startLon, p.dep.lat, p.dep.lon);
        p.arrDistance = distance(endLat, endLon, p.arr.lat, p.arr.lon);
        if (p.dep.parentId != 0 && stopById(env, p.dep.parentId, p.parentDep)) {
            p.parentDepDistance = distance(startLat, startLon, p.parentDep.lat, p.parentDep.lon);
        }
        if (p.arr.parentId != 0 && stopById(env, p.arr.parentId, p.parentArr)) {
            p.parentArrDistance = distance(endLat, endLon, p.parentArr.lat, p.parentArr.lon);
        }
    }
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    std::stable_sort(patterns.begin(), patterns.end(), [](const PatternRow &a, const PatternRow &b) {
        return a.depDistance + a.arrDistance < b.depDistance + b.arrDistance;
    });

    JClass cls(env, "info/nornevik/core/util/StopPattern");
    RouteClass routeCls(env);
    jfieldID id = cls.field("id", "I"), start = cls.field("start", "I"), end = cls.field("end", "I");
    jfieldID depStopIdent = cls.field("depStopIdent", STR), arrStopIdent = cls.field("arrStopIdent", STR);
    jfieldID depStopName = cls.field("depStopName", STR), arrStopName = cls.field("arrStopName", STR);
    jfieldID parentDepStopIdent = cls.field("parentDepStopIdent", STR);
    jfieldID parentArrStopIdent = cls.field("parentArrStopIdent", STR);
    jfieldID parentDepStopName = cls.field("parentDepStopName", STR);
    jfieldID parentArrStopName = cls.field("parentArrStopName", STR);
    jfieldID depLat = cls.field("depLat", "D"), depLon = cls.field("depLon", "D");
    jfieldID arrLat = cls.field("arrLat", "D"), arrLon = cls.field("arrLon", "D");
    jfieldID depDistance = cls.field("depDistance", "D"), arrDistance = cls.field("arrDistance", "D");
    jfieldID parentDepLat = cls.field("parentDepLat", "D"), parentDepLon = cls.field("parentDepLon", "D");
    jfieldID parentArrLat = cls.field("parentArrLat", "D"), parentArrLon = cls.field("parentArrLon", "D");
    jfieldID parentDepDistance = cls.field("parentDepDistance", "D");
    jfieldID parentArrDistance = cls.field("parentArrDistance", "D");
    jfieldID tally = cls.field("tally", "I");
    jfieldID routesField = cls.field("routes", "[Linfo/nornevik/core/util/Route;");
    if (!cls.ok() || !routeCls.ok()) {
        return nullptr;
    }
    jobjectArray array = env->NewObjectArray((jsize) patterns.size(), cls.cls, nullptr);
    for (size_t i = 0; array != nullptr && i < patterns.size(); i++) {
        const PatternRow &p = patterns[i];
        jobject o = cls.create();
        jobjectArray patternRoutes = o == nullptr ? nullptr : toArray(env, routeCls, p.routes);
        if (patternRoutes == nullptr) {
            if (o != nullptr) {
                env->DeleteLocalRef(o);
            }
            env->DeleteLocalRef(array);
            return nullptr;
        }
        cls.set(o, id, (jint) i);
        cls.set(o, start, p.start);
        cls.set(o, end, p.end);
        cls.set(o, depStopIdent, p.dep.stopId);
        cls.set(o, arrStopIdent, p.arr.stopId);
        cls.set(o, depStopName, p.dep.name);
        cls.set(o, arrStopName, p.arr.name);
        cls.set(o, parentDepStopIdent, p.parentDep.stopId);
        cls.set(o, parentArrStopIdent, p.parentArr.stopId);
        cls.set(o, parentDepStopName, p.parentDep.name);
        cls.set(o, parentArrStopName, p.parentArr.name);
        cls.set(o, depLat, (jdouble) p.dep.lat);
        cls.set(o, depLon, (jdouble) p.dep.lon);
        cls.set(o, arrLat, (jdouble) p.arr.lat);
        cls.set(o, arrLon, (jdouble) p.arr.lon);
        cls.set(o, depDistance, p.depDistance);
        cls.set(o, arrDistance, p.arrDistance);
        cls.set(o, parentDepLat, (jdouble) p.parentDep.lat);
        cls.set(o, parentDepLon, (jdouble) p.parentDep.lon);
        cls.set(o, parentArrLat, (jdouble) p.parentArr.lat);
        cls.set(o, parentArrLon, (jdouble) p.parentArr.lon);
        cls.set(o, parentDepDistance, p.parentDepDistance);
        cls.set(o, parentArrDistance, p.parentArrDistance);
        cls.set(o, tally, p.tally);
        env->SetObjectField(o, routesField, patternRoutes);
        env->DeleteLocalRef(patternRoutes);
        env->SetObjectArrayElement(array, (jsize) i, o);
        env->DeleteLocalRef(o);
    }
    return array;
}

/* Every route, by agency name and short name. */
JNIEXPORT jobjectArray JNI_METHOD(findAllRoutes)(JNIEnv *env, jobject)
{
    Stmt q(env, ROUTE_COLS ROUTE_ORDER);
    return routeArray(env, readAll<RouteRow>(q, readRoute));
}

/* The routes with these route ids (the feed's), in the order asked. */
JNIEXPORT jobjectArray JNI_METHOD(findRoutesById)(JNIEnv *env, jobject, jobjectArray requestedRoutes)
{
    return routeArray(env, routesByRouteIds(env, requestedRoutes));
}

/* The 0-based position in its trip of the stop_time row named st: the screens count a trip's stops
 * from 0 (TripActivity compares it with list positions). */
#define POSITION(st) "(SELECT COUNT(*) FROM stop_time p WHERE p.trip_id = " st ".trip_id AND p.sequence < " st ".sequence)"

/* A trip's stops in calling order, with time (departure minutes after the service day's midnight)
 * and sequence, the stop's 0-based position in the trip. tripNum, arrDateInt and usingExactTime change nothing: every call gets the whole
 * trip. */
JNIEXPORT jobjectArray JNI_METHOD(findTripStops)(JNIEnv *env, jobject, jint tripId, jint, jint, jboolean)
{
    Stmt q(env, STOP_COLS ", st.departure, " POSITION("st") STOP_FROM
                " JOIN stop_time st ON st.stop_id = s.id WHERE st.trip_id = ?1 ORDER BY st.sequence");
    q.bind(1, tripId);
    return stopArray(env, readStops(env, q));
}

/* Every suburb, by name. */
JNIEXPORT jobjectArray JNI_METHOD(findAllSuburbs)(JNIEnv *env, jobject)
{
    Stmt q(env, "SELECT id, name FROM suburb ORDER BY name, id");
    std::vector<NamedRow> rows = readAll<NamedRow>(q, [](const Stmt &s) {
        NamedRow r;
        r.id = s.integer(0);
        r.name = s.text(1);
        return r;
    });
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    SuburbClass cls(env);
    return toArray(env, cls, rows);
}

/* Every agency, by id. */
JNIEXPORT jobjectArray JNI_METHOD(findAllAgencies)(JNIEnv *env, jobject)
{
    Stmt q(env, "SELECT id, agency_id, name FROM agency ORDER BY id");
    std::vector<NamedRow> rows = readAll<NamedRow>(q, [](const Stmt &s) {
        NamedRow r;
        r.id = s.integer(0);
        r.code = s.text(1);
        r.name = s.text(2);
        return r;
    });
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    AgencyClass cls(env);
    return toArray(env, cls, rows);
}

/* The routes of an agency (its internal id), by short name. */
JNIEXPORT jobjectArray JNI_METHOD(findAgencyRoutes)(JNIEnv *env, jobject, jint agencyId)
{
    Stmt q(env, ROUTE_COLS " WHERE r.agency_id = ?1" ROUTE_ORDER);
    q.bind(1, agencyId);
    return routeArray(env, readAll<RouteRow>(q, readRoute));
}

/* Routes whose short or long name holds the text, ignoring case. */
JNIEXPORT jobjectArray JNI_METHOD(searchRoutes)(JNIEnv *env, jobject, jstring text)
{
    Stmt q(env, ROUTE_COLS " WHERE instr(lower(r.short_name), lower(?1)) > 0 OR instr(lower(r.long_name), lower(?1)) > 0"
                ROUTE_ORDER);
    q.bind(1, text);
    return routeArray(env, readAll<RouteRow>(q, readRoute));
}

/* Stops (stations left out) whose name holds the text, ignoring case, or whose number holds it. */
JNIEXPORT jobjectArray JNI_METHOD(searchStops)(JNIEnv *env, jobject, jstring text)
{
    Stmt q(env, STOP_COLS STOP_FROM " WHERE s.is_station = 0"
                " AND (instr(lower(s.name), lower(?1)) > 0 OR instr(s.stop_id, ?1) > 0) ORDER BY s.name, s.id");
    q.bind(1, text);
    return stopArray(env, readStops(env, q));
}

/* The routes calling at a stop (or, for a station, at its platforms). */
JNIEXPORT jobjectArray JNI_METHOD(findStopRoutes)(JNIEnv *env, jobject, jstring stopId)
{
    Stmt q(env, ROUTE_COLS " WHERE r.id IN (SELECT t.route_id FROM stop_time st JOIN trip t ON t.id = st.trip_id"
                " WHERE st.stop_id IN " STOP_AND_CHILDREN("?1") ")" ROUTE_ORDER);
    q.bind(1, stopId);
    return routeArray(env, readAll<RouteRow>(q, readRoute));
}

/* The route ids (the feed's) of the routes calling at a stop or its platforms. */
JNIEXPORT jobjectArray JNI_METHOD(findStopRouteIds)(JNIEnv *env, jobject, jstring stopId)
{
    Stmt q(env, "SELECT DISTINCT r.route_id FROM route r JOIN trip t ON t.route_id = r.id"
                " JOIN stop_time st ON st.trip_id = t.id WHERE st.stop_id IN " STOP_AND_CHILDREN("?1")
                " ORDER BY r.route_id");
    q.bind(1, stopId);
    std::vector<std::u16string> ids = readAll<std::u16string>(q, [](const Stmt &s) { return s.text(0); });
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    jclass stringClass = env->FindClass("java/lang/String");
    if (stringClass == nullptr) {
        return nullptr;
    }
    jobjectArray array = env->NewObjectArray((jsize) ids.size(), stringClass, nullptr);
    env->DeleteLocalRef(stringClass);
    for (size_t i = 0; array != nullptr && i < ids.size(); i++) {
        jstring s = env->NewString(reinterpret_cast<const jchar *>(ids[i].data()), (jsize) ids[i].size());
        if (s == nullptr) {
            env->DeleteLocalRef(array);
            return nullptr;
        }
        env->SetObjectArrayElement(array, (jsize) i, s);
        env->DeleteLocalRef(s);
    }
    return array;
}

/* The stops with these stop numbers, each with its station (parentId, parentStopId, parentName). */
JNIEXPORT jobjectArray JNI_METHOD(findParentStopsById)(JNIEnv *env, jobject, jobjectArray stopIds)
{
    return stopArray(env, stopsByStopIds(env, stopIds));
}

/* A route with a trip from stop destStop on to stop arrDateInt (internal ids; TransitService
 * passes depStopId and arrStopId there, and arrStopId 0 asks for destStop only): currentRoute if
 * it is one, else the first such route; null if none. */
JNIEXPORT jobject JNI_METHOD(findServicingRoute)(JNIEnv *env, jobject, jint currentRoute, jint destStop, jint arrDateInt)
{
    Stmt q(env, ROUTE_COLS " WHERE r.id IN (SELECT t.route_id FROM trip t JOIN stop_time d ON d.trip_id = t.id"
                " WHERE d.stop_id = ?2 AND (?3 = 0 OR EXISTS (SELECT 1 FROM stop_time x"
                " WHERE x.trip_id = t.id AND x.stop_id = ?3 AND x.sequence > d.sequence)))"
                " ORDER BY r.id = ?1 DESC, a.name, r.short_name, r.id LIMIT 1");
    q.bind(1, currentRoute);
    q.bind(2, destStop);
    q.bind(3, arrDateInt);
    std::vector<RouteRow> rows = readAll<RouteRow>(q, readRoute);
    if (env->ExceptionCheck() || rows.empty()) {
        return nullptr;
    }
    RouteClass cls(env);
    return cls.ok() ? cls.make(rows[0]) : nullptr;
}

/* Departures from a stop (a station stands for its platforms) on the service day curDelta
 * (yyyyMMdd) with day bit dow, from curSecs after its midnight on, and those of the day before
 * (nextDelta, lastDow) that leave after midnight. lastDelta, when not 0, is the one route (internal
 * id) to list; TransitService passes routeId, day and dayBefore in these three. depTime is epoch ms
 * from baseSecs, the service day's midnight; isTerminus marks a trip's last stop. By departure. */
JNIEXPORT jobjectArray JNI_METHOD(findStopNextTrips)(JNIEnv *env, jobject, jstring stopId, jint curSecs,
        jbyte dow, jbyte lastDow, jint lastDelta, jint curDelta, jint nextDelta, jlong baseSecs)
{
    Stmt q(env, "SELECT t.id, t.trip_id, r.agency_id, r.id, r.type, r.short_name, t.direction | (t.wheelchair = 1) * 2,"
                " t.headsign, r.color, r.text_color, " POSITION("st") ","
                " st.sequence = (SELECT MAX(sequence) FROM stop_time WHERE trip_id = t.id), st.departure, s.name, s.stop_id"
                " FROM stop_time st JOIN stop s ON s.id = st.stop_id JOIN trip t ON t.id = st.trip_id"
                " JOIN route r ON r.id = t.route_id"
                " WHERE st.stop_id IN " STOP_AND_CHILDREN("?1") " AND (?2 = 0 OR r.id = ?2)"
                " AND (t.days & ?3) != 0 AND ?4 BETWEEN t.start_date AND t.end_date AND st.departure * 60 >= ?5"
                " ORDER BY st.departure, r.short_name, t.id");
    std::vector<TripDepRow> rows;
    for (int rollover = 0; rollover <= 1; rollover++) {
        q.reset();
        q.bind(1, stopId);
        q.bind(2, lastDelta);
        q.bind(3, (rollover ? lastDow : dow) & 0x7f);
        q.bind(4, rollover ? nextDelta : curDelta);
        q.bind(5, rollover ? curSecs + 86400 : curSecs);
        jlong base = rollover ? baseSecs - DAY_MS : baseSecs;
        while (q.step()) {
            TripDepRow r;
            r.id = q.integer(0);
            r.tripId = q.text(1);
            r.agencyId = q.integer(2);
            r.routeId = q.integer(3);
            r.routeType = q.integer(4);
            r.routeShortName = q.text(5);
            r.direction = q.integer(6);
            r.headsign = q.text(7);
            r.routeColor = q.text(8);
            r.routeColorText = q.text(9);
            r.stopSequence = q.integer(10);
            r.isTerminus = q.integer(11);
            r.depTime = base + q.integer(12) * 60000LL;
            r.stopName = q.text(13);
            r.stopIdent = q.text(14);
            r.today = rollover ? 0 : 1;
            r.rollover = rollover;
            rows.push_back(r);
        }
    }
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    std::stable_sort(rows.begin(), rows.end(), [](const TripDepRow &a, const TripDepRow &b) { return a.depTime < b.depTime; });
    TripDepClass cls(env);
    return toArray(env, cls, rows);
}
