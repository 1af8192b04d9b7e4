/*
 * Keeps two unrelated stores behind one class, chosen by the constructor. With a Context it reads
 * and writes a favourite team and a list of notified match ids as JSON strings in
 * SharedPreferences. Without one it is an in-memory cache of DNS replies keyed by query. The cache
 * accepts only simple A/AAAA lookups and checks each reply by walking every answer record. On a
 * hit it returns a copy carrying the caller's query id, with TTLs lowered by the time spent
 * cached. The store is only touched inside synchronized methods, and static helpers build match
 * keys and a fixed team catalogue.
 */
package app.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import shop.narutoonline.red.android.dns.DnsCacheKey;
import shop.narutoonline.red.android.dns.DnsPacket;
import shop.narutoonline.red.android.dns.DnsReplyData;
import app.teams.FavTeam;

// Kind 0 keeps the favourite team in SharedPreferences; kind 1 is an access-ordered DNS answer cache.
public final class TeamStore {
/**
 * Selects the type held in store: 0 for SharedPreferences, 1 for the LinkedHashMap. Every method
 * casts store to the type it needs, so favourite and notified methods need the Context instance
 * and cache methods need the no-argument one.
 */
public final int kind;
public final Object store;

public TeamStore(Context context) {
this.kind = 0;
Context appContext = context.getApplicationContext();
// Prefers the application context so the preferences are not tied to a shorter-lived context; mode
// 0 is private.
this.store = (appContext != null ? appContext : context).getSharedPreferences("dalred_native_v1", 0);
}

public TeamStore() {
this.kind = 1;
// The third argument true makes iteration run from least to most recently accessed. Gets in
// getCachedResponse therefore refresh an entry, and eviction in cacheResponse drops the one used
// longest ago.
this.store = new LinkedHashMap(16, 0.75f, true);
}

public synchronized void clearCache() {
((LinkedHashMap) this.store).clear();
}

/**
 * Removes only the favourite; the notified list stays.
 */
private synchronized void clearFavorite() {
((SharedPreferences) this.store).edit().remove("dal_fav_team_v1").apply();
}

/**
 * Returns a cache key only for a single-question A (1) or AAAA (28) query of class 1 with no
 * answer, authority or additional records. Anything else yields null, so it is neither looked up
 * nor cached.
 */
public static DnsCacheKey parseQuery(int protocol, byte[] data) {
if (protocol != 1 && protocol != 2) { return null; }
// 271 is the largest such query: 12 header bytes, a 255-byte name and 4 bytes of type and class.
if (!DnsPacket.isValidQuery(data) || data.length > 271) { return null; }
if (DnsPacket.readShort(6, data) != 0 || DnsPacket.readShort(8, data) != 0 || DnsPacket.readShort(10, data) != 0) { return null; }
try {
int questionEnd = skipName(12, data);
// The question must end exactly at the packet end, so trailing bytes or a second question are
// rejected.
if (questionEnd + 4 != data.length || DnsPacket.readShort(questionEnd + 2, data) != 1) { return null; }
int type = DnsPacket.readShort(questionEnd, data);
return type != 1 && type != 28 ? null : new DnsCacheKey(protocol, data);
} catch (IllegalArgumentException unused) {
return null;
}
}

/**
 * Returns null on a miss, on an uncacheable query, or once the entry has aged out. nowElapsed must
 * come from the same clock that was passed to cacheResponse.
 */
public synchronized byte[] getCachedResponse(int protocol, byte[] query, long nowElapsed) {
DnsCacheKey key = parseQuery(protocol, query);
DnsReplyData entry = key == null ? null : (DnsReplyData) ((LinkedHashMap) this.store).get(key);
if (entry == null) { return null; }
long ageMs = nowElapsed - entry.createdAt;
// expiresAt holds a lifetime in milliseconds, not a point in time. A negative age, meaning the
// clock is behind the stored time, also drops the entry.
if (ageMs < 0L || ageMs >= entry.expiresAt) {
((LinkedHashMap) this.store).remove(key);
return null;
}
// Cloned so the stored bytes keep their original TTLs and id.
byte[] response = (byte[]) entry.data.clone();
// Copies the caller's two-byte id so the reply matches this query.
response[0] = query[0];
response[1] = query[1];
// Rounds up so remaining TTLs are never overstated: 1500 ms gives 2 s, and a stored TTL of 300
// becomes 298. A TTL smaller than the elapsed time clamps to 0.
long elapsedSeconds = (ageMs + 999L) / 1000L;
// Reduce each cached TTL by the time the answer has spent in the cache.
for (int offset : entry.offsets) {
long ttl = Math.max(0L, DnsPacket.readInt(offset, response) - elapsedSeconds);
// Writes the new 32-bit TTL as its high 16 bits followed by its low 16 bits.
DnsPacket.putShort(response, offset, (int) (ttl >>> 16));
DnsPacket.putShort(response, offset + 2, (int) ttl);
}
return response;
}

/**
 * Stores a reply only if it answers a cacheable query and passes every check below. Any failure,
 * including a malformed name, returns silently without touching the cache.
 */
public synchronized void cacheResponse(int protocol, byte[] query, byte[] response, long nowElapsed) {
DnsCacheKey key = parseQuery(protocol, query);
// Requires a zero response code in the low four bits of byte 3, clear opcode and truncation bits
// under mask 122 in byte 2, and no authority or additional records.
if (key == null || response == null || response.length > 4096 || !DnsPacket.isResponseTo(query, response) || (response[2] & 122) != 0 || (response[3] & 15) != 0 || DnsPacket.readShort(8, response) != 0 || DnsPacket.readShort(10, response) != 0) {
return;
}
int answers = DnsPacket.readShort(6, response);
// The answer count sizes ttlOffsets; replies with more than 32 answers are not cached.
if (answers < 1 || answers > 32) { return; }
try {
// Skips the question name plus its 4-byte type and class to reach the first answer.
int offset = skipName(12, response) + 4;
if (offset > response.length) { return; }
int[] ttlOffsets = new int[answers];
// Starting at 60 caps the cache lifetime at 60 seconds. TTLs of 300 and 30 give 30 s, while TTLs
// all above 60 give 60 s.
long minTtlSeconds = 60L;
boolean hasUsefulAnswer = false;
for (int i = 0; i < answers; i++) {
offset = skipName(offset, response);
// Each record needs 10 fixed bytes after its name: type, class, TTL and data length.
if (offset + 10 > response.length) { return; }
int type = DnsPacket.readShort(offset, response);
int length = DnsPacket.readShort(offset + 8, response);
if (DnsPacket.readShort(offset + 2, response) != 1) { return; }
int data = offset + 10;
offset = data + length;
if (offset > response.length) { return; }
// Accepts address records of the right size, and CNAME (5) records whose data is exactly one name.
// Any other record aborts caching.
if ((type == 1 && length == 4) || (type == 28 && length == 16)) {
hasUsefulAnswer = true;
} else if (!(type == 5 && skipName(data, response) == offset)) {
return;
}
// The TTL sits 6 bytes before the record data, after type and class.
long ttl = DnsPacket.readInt(data - 6, response);
// A zero TTL, or one with the top bit set, is not cached.
if (ttl == 0L || ttl > 2147483647L) { return; }
ttlOffsets[i] = data - 6;
minTtlSeconds = Math.min(minTtlSeconds, ttl);
}
// At least one address is required, and the last record must end exactly at the packet end.
if (!hasUsefulAnswer || offset != response.length) { return; }
// Drops expired entries before inserting so they do not count toward the size limit.
Iterator iterator = ((LinkedHashMap) this.store).entrySet().iterator();
while (iterator.hasNext()) {
DnsReplyData entry = (DnsReplyData) ((Map.Entry) iterator.next()).getValue();
long ageMs = nowElapsed - entry.createdAt;
if (ageMs < 0L || ageMs >= entry.expiresAt) iterator.remove();
}
((LinkedHashMap) this.store).put(key, new DnsReplyData((byte[]) response.clone(), ttlOffsets, nowElapsed, minTtlSeconds * 1000L));
// Evicts least recently used entries until at most 64 remain.
while (((LinkedHashMap) this.store).size() > 64) {
((LinkedHashMap) this.store).remove(((LinkedHashMap) this.store).keySet().iterator().next());
}
} catch (IllegalArgumentException ignored) {
}
}

// Returns the offset just past a DNS name, or past the first compression pointer if one is followed.
public static int skipName(int start, byte[] data) {
int offset = start;
int length = 0;
int firstJump = -1;
// Counts every label and pointer, bounding the walk at 128 steps.
for (int jumps = 0; jumps < 128; jumps++) {
// A name never starts inside the 12-byte header or past the end.
if (offset < 12 || offset >= data.length) { throw new IllegalArgumentException(); }
int labelLength = data[offset++] & 255;
// A zero byte ends the name. After a pointer, the caller resumes just past the pointer's two
// bytes, not where the pointed-to name ends.
if (labelLength == 0) return firstJump < 0 ? offset : firstJump;
if ((labelLength & 192) == 192) {
if (offset >= data.length) { throw new IllegalArgumentException(); }
int target = ((labelLength & 63) << 8) | (data[offset++] & 255);
// A pointer must point strictly before itself, so the walk only moves backward and cannot loop.
if (target < 12 || target >= offset - 2) { throw new IllegalArgumentException(); }
if (firstJump < 0) firstJump = offset;
offset = target;
continue;
}
// Throws for labels over 63 bytes, labels running past the data, or a name over 255 bytes in
// total.
if (labelLength > 63 || offset + labelLength > data.length || (length += labelLength + 1) > 255) {
throw new IllegalArgumentException();
}
offset += labelLength;
}
// Reaching 128 steps without a terminator is treated as malformed.
throw new IllegalArgumentException();
}
private static final String FAV_KEY = "dal_fav_team_v1";
private static final String NOTIFIED_KEY = "dal_fav_team_notified_v1";

/**
 * Returns null when nothing is stored or the stored text is unusable.
 */
public synchronized FavTeam getFavorite() {
return parseFavorite(((SharedPreferences) store).getString(FAV_KEY, ""));
}

/**
 * Returns null for blank input, bad JSON or an empty id. Other missing fields become empty
 * strings, and notify30 becomes false.
 */
public static FavTeam parseFavorite(String raw) {
if (raw == null || raw.trim().isEmpty()) return null;
try {
JSONObject o = new JSONObject(raw);
String id = o.optString("id", "").trim();
if (id.isEmpty()) return null;
FavTeam team = new FavTeam();
team.id = id;
team.name = o.optString("name", "").trim();
team.shortName = o.optString("shortName", "").trim();
team.abbr = o.optString("abbr", "").trim();
team.division = o.optString("division", "").trim();
team.logo = o.optString("logo", "").trim();
team.notify30 = o.optBoolean("notify30", false);
return team;
} catch (Exception ignored) {
return null;
}
}

/**
 * A blank or null id clears the favourite instead of saving it; apply writes asynchronously.
 */
public synchronized void setFavorite(FavTeam team) {
String id = (String) team.id;
if (id == null || id.trim().isEmpty()) {
clear();
return;
}
((SharedPreferences) store).edit().putString(FAV_KEY, serializeFavorite(team)).apply();
}

/**
 * Null fields are written as empty strings, so parseFavorite reads them back trimmed and non-null.
 */
public static String serializeFavorite(FavTeam team) {
JSONObject o = new JSONObject();
try {
o.put("id", team.id == null ? "" : ((String) team.id).trim());
o.put("name", team.name == null ? "" : ((String) team.name).trim());
o.put("shortName", team.shortName == null ? "" : ((String) team.shortName).trim());
o.put("abbr", team.abbr == null ? "" : ((String) team.abbr).trim());
o.put("division", team.division == null ? "" : ((String) team.division).trim());
o.put("logo", team.logo == null ? "" : ((String) team.logo).trim());
o.put("notify30", team.notify30);
} catch (Exception ignored) {
}
return o.toString();
}

/**
 * Dispatches on kind: 0 removes the favourite, and any other value empties the DNS cache.
 */
public final void clear() {
switch (this.kind) {
case 0:
clearFavorite();
break;
default:
clearCache();
break;
}
}

/**
 * Compares trimmed ids, matching how addNotified stores them.
 */
public synchronized boolean isNotified(String matchId) {
if (matchId.trim().isEmpty()) return false;
return getNotified().contains(matchId.trim());
}

/**
 * Keeps ids unique and only the newest 40: adding a 41st drops the one at index 0, the oldest.
 */
public synchronized void addNotified(String matchId) {
if (matchId == null || matchId.trim().isEmpty()) return;
String id = matchId.trim();
ArrayList<String> list = getNotified();
if (list.contains(id)) return;
list.add(id);
while (list.size() > 40) list.remove(0);
JSONArray arr = new JSONArray();
for (String item : list) {
if (item != null && !item.trim().isEmpty()) arr.put(item.trim());
}
((SharedPreferences) store).edit().putString(NOTIFIED_KEY, arr.toString()).apply();
}

/**
 * Returns a fresh, de-duplicated list with blanks removed. Blank or unparseable stored text yields
 * an empty list.
 */
public synchronized ArrayList getNotified() {
String raw = ((SharedPreferences) store).getString(NOTIFIED_KEY, "");
ArrayList<String> out = new ArrayList();
if (raw == null || raw.trim().isEmpty()) return out;
try {
JSONArray arr = new JSONArray(raw);
for (int i = 0; i < arr.length(); i++) {
String id = arr.optString(i, "").trim();
if (!id.isEmpty() && !out.contains(id)) out.add(id);
}
} catch (Exception ignored) {
}
return out;
}

/**
 * Uses sport:id when an id exists, otherwise sport:home|away|timestamp. For example, sport
 * "soccer" with id " 77 " gives "soccer:77". A null match gives an empty string.
 */
public static String buildKey(MatchInfo match, String sport) {
if (match == null) return "";
String s = sport == null ? "" : sport.trim();
if (match.id != null && !match.id.trim().isEmpty()) return s + ":" + match.id.trim();
return s + ":" + (match.home == null ? "" : match.home.trim()) + "|" + (match.away == null ? "" : match.away.trim()) + "|" + match.timestamp;
}

/**
 * Builds a new unmodifiable list of 41 TeamInfo entries on each call. The aliases are lower-case,
 * accent-free alternate names.
 */
public static List getTeams() {
ArrayList<Object> list = new ArrayList(41);
list.add(newTeam("819", "Flamengo", "Flamengo", "FLA", "Série A", logoUrl("819"), "mengao", "cr flamengo", "clube de regatas do flamengo"));
list.add(newTeam("2029", "Palmeiras", "Palmeiras", "PAL", "Série A", logoUrl("2029"), "verdao", "se palmeiras", "sociedade esportiva palmeiras"));
list.add(newTeam("874", "Corinthians", "Corinthians", "COR", "Série A", logoUrl("874"), "timao", "sc corinthians", "corinthians paulista"));
list.add(newTeam("2026", "São Paulo", "São Paulo", "SAO", "Série A", logoUrl("2026"), "spfc", "tricolor paulista", "sao paulo fc"));
list.add(newTeam("2674", "Santos", "Santos", "SAN", "Série A", logoUrl("2674"), "peixe", "santos fc"));
list.add(newTeam("3454", "Vasco da Gama", "Vasco", "VAS", "Série A", logoUrl("3454"), "vasco", "cr vasco da gama", "gigante da colina"));
list.add(newTeam("6086", "Botafogo", "Botafogo", "BOT", "Série A", logoUrl("6086"), "fogao", "botafogo rj", "botafogo fr"));
list.add(newTeam("3445", "Fluminense", "Fluminense", "FLU", "Série A", logoUrl("3445"), "fluzao", "fluminense fc"));
list.add(newTeam("7632", "Atlético-MG", "Atlético-MG", "CAM", "Série A", logoUrl("7632"), "galo", "atletico mineiro", "clube atletico mineiro", "atletico mg"));
list.add(newTeam("2022", "Cruzeiro", "Cruzeiro", "CRU", "Série A", logoUrl("2022"), "raposa", "cruzeiro ec"));
list.add(newTeam("6273", "Grêmio", "Grêmio", "GRE", "Série A", logoUrl("6273"), "imortal", "gremio fbpa", "gremio porto alegrense"));
list.add(newTeam("1936", "Internacional", "Internacional", "INT", "Série A", logoUrl("1936"), "inter", "colorado", "sc internacional"));
list.add(newTeam("9967", "Bahia", "Bahia", "BAH", "Série A", logoUrl("9967"), "ec bahia", "esporte clube bahia", "tricolor baiano"));
list.add(newTeam("3458", "Athletico-PR", "Athletico-PR", "CAP", "Série A", logoUrl("3458"), "furacao", "atletico paranaense", "athletico paranaense", "athletico pr"));
list.add(newTeam("3457", "Vitória", "Vitória", "VIT", "Série A", logoUrl("3457"), "ec vitoria", "vitoria ba"));
list.add(newTeam("6079", "Red Bull Bragantino", "Bragantino", "BRA", "Série A", logoUrl("6079"), "bragantino", "rb bragantino", "massa bruta"));
list.add(newTeam("3456", "Coritiba", "Coritiba", "CFC", "Série A", logoUrl("3456"), "coxa", "coritiba fc"));
list.add(newTeam("9318", "Chapecoense", "Chapecoense", "CHA", "Série A", logoUrl("9318"), "chape", "associacao chapecoense"));
list.add(newTeam("9169", "Mirassol", "Mirassol", "MIR", "Série A", logoUrl("9169"), "mirassol fc"));
list.add(newTeam("4936", "Remo", "Remo", "REMO", "Série A", logoUrl("4936"), "clube do remo", "remo pa"));
list.add(newTeam("6272", "Fortaleza", "Fortaleza", "FOR", "Série B", logoUrl("6272"), "leao do pici", "fortaleza ec"));
list.add(newTeam("9969", "Ceará", "Ceará", "CEA", "Série B", logoUrl("9969"), "vozao", "ceara sc"));
list.add(newTeam("7635", "Sport", "Sport", "SPO", "Série B", logoUrl("7635"), "sport recife", "sport club do recife"));
list.add(newTeam("3395", "Goiás", "Goiás", "GOI", "Série B", logoUrl("3395"), "esmeraldino", "goias ec"));
list.add(newTeam("9971", "Criciúma", "Criciúma", "CRI", "Série B", logoUrl("9971"), "tigre", "criciuma ec"));
list.add(newTeam("6270", "Juventude", "Juventude", "JUV", "Série B", logoUrl("6270"), "ec juventude", "ju"));
list.add(newTeam("6154", "América-MG", "América-MG", "AMG", "Série B", logoUrl("6154"), "coelho", "america mineiro", "america fc mg"));
list.add(newTeam("10357", "Atlético-GO", "Atlético-GO", "AGO", "Série B", logoUrl("10357"), "dragao", "atletico goianiense", "atletico go"));
list.add(newTeam("9966", "Avaí", "Avaí", "AVA", "Série B", logoUrl("9966"), "avai fc"));
list.add(newTeam("17313", "Cuiabá", "Cuiabá", "CUI", "Série B", logoUrl("17313"), "dourado", "cuiaba ec"));
list.add(newTeam("7633", "Náutico", "Náutico", "NAU", "Série B", logoUrl("7633"), "timbu", "clube nautico capibaribe"));
list.add(newTeam("3459", "Ponte Preta", "Ponte Preta", "PON", "Série B", logoUrl("3459"), "macaca", "aa ponte preta"));
list.add(newTeam("9973", "Vila Nova", "Vila Nova", "VIL", "Série B", logoUrl("9973"), "vila nova go", "vila nova fc"));
list.add(newTeam("9970", "CRB", "CRB", "CRB", "Série B", logoUrl("9970"), "regatas brasil", "galo da praia"));
list.add(newTeam("18127", "Novorizontino", "Novorizontino", "NOV", "Série B", logoUrl("18127"), "gremio novorizontino"));
list.add(newTeam("18187", "Operário PR", "Operário PR", "OPE", "Série B", logoUrl("18187"), "operario ferroviario", "operario pr", "fantasma"));
list.add(newTeam("10281", "Botafogo-SP", "Botafogo-SP", "BFC", "Série B", logoUrl("10281"), "pantera", "botafogo sp", "botafogo ribeirao preto"));
list.add(newTeam("17333", "Londrina", "Londrina", "LON", "Série B", logoUrl("17333"), "tubarao", "londrina ec"));
list.add(newTeam("11268", "São Bernardo", "São Bernardo", "BER", "Série B", logoUrl("11268"), "sao bernardo fc", "tigre do abc"));
list.add(newTeam("20851", "Athletic", "Athletic", "ACMG", "Série B", logoUrl("20851"), "athletic club", "athletic mg", "athletic club mg"));
// The national team uses a country logo path instead of logoUrl.
list.add(newTeam("205", "Brasil", "Brasil", "BRA_SEL", "Seleção", "https://a.espncdn.com/i/teamlogos/countries/500/bra.png", "selecao", "selecao brasileira", "brazil", "canarinha", "amarelinha"));
return Collections.unmodifiableList(list);
}

/**
 * Builds the club logo address from its id.
 */
public static String logoUrl(String id) {
return "https://a.espncdn.com/i/teamlogos/soccer/500/" + id + ".png";
}

/**
 * Null or empty aliases are skipped; the rest keep their given order.
 */
public static TeamInfo newTeam(String id, String name, String shortName, String abbr, String division, String logo, String... aliases) {
TeamInfo team = new TeamInfo();
team.id = id;
team.name = name;
team.shortName = shortName;
team.abbr = abbr;
team.division = division;
team.logo = logo;
for (String alias : aliases) {
if (alias != null && !alias.isEmpty()) team.aliases.add(alias);
}
return team;
}
}
