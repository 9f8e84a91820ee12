/*
 * Runs a focus timer that cycles between work and rest phases, with all of its state kept in one
 * JSON object that the caller passes in and persists. Callers change that state through command(),
 * which first applies any phase ends already due, then runs the action, then refreshes the
 * remaining time and stamps the revision. The engine records time as segments of work, rest or
 * pause, tied to sessions, days and tasks, and opens a live segment whenever time starts to count.
 * snapshot() turns those segments into per-day summaries, XP, a level and averages for display.
 * Wall times are stored for display, but durations and deadlines are measured with the elapsed
 * clock, and elapsed values from a different boot are not compared with the current one.
 */
package ru.zennoza.pomidor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state outside data is lastTransition and transitions, so the saved JSON is enough to
 * rebuild the engine after a restart.
 */
public final class FocusEngine {
    /**
     * boot() identifies the current device boot, elapsed() is a clock that counts within one boot,
     * and wall() is calendar time in milliseconds; saved elapsed values are compared with
     * elapsed() only when the stored boot matches boot().
     */
    public interface Clock { String boot(); long elapsed(); long wall(); }
    /**
     * data is changed in place by every command. advance() sets lastTransition to "rest" or
     * "ready" and increments transitions once per phase end, so a caller can tell that a phase
     * changed between calls.
     */
    public final JSONObject data; final Clock clock; public String lastTransition=""; public int transitions;

    /**
     * clock is assigned first because fresh() reads clock.boot(); fresh state therefore never
     * triggers recovery. A saved object with no schemaVersion reads as 0 and is rejected, and a
     * changed boot id runs recoverBoot(), which also touches the state.
     */
    public FocusEngine(JSONObject saved, Clock clock) throws JSONException {
        this.clock=clock; data=saved==null?fresh():saved; if(data.optInt("schemaVersion")!=1) throw new JSONException("Неподдерживаемая версия резервной копии"); if(!data.optString("boot").equals(clock.boot())) recoverBoot();
    }
    static String id(){return UUID.randomUUID().toString();}
    /**
     * Returns the default when the key is absent or mapped to null; used to accumulate running
     * sums in the XP and summary maps.
     */
    static <K,V> V value(Map<K,V> m,K k,V d){V v=m.get(k);return v==null?d:v;}
    // Builds an object from alternating key/value arguments.
    static JSONObject obj(Object... v) throws JSONException{JSONObject o=new JSONObject();for(int i=0;i<v.length;i+=2)o.put((String)v[i],v[i+1]);return o;}
    /**
     * The default state is an idle work phase of 50 minutes (50 × 60,000 = 3,000,000 ms), with a
     * 10-minute break. It has a single built-in "free" task, and elsewhere that task cannot be
     * edited, completed or archived.
     */
    JSONObject fresh() throws JSONException{JSONObject s=obj("theme","cyber","avatar","cyber-01","visual","neon","motion",true,"soundEnabled",true,"vibrationEnabled",true,"notifications",true,"sound","system-notification","vibration","system","longBreak",true,"goal",200,"brightness",.9,"speed",1);JSONArray t=new JSONArray().put(obj("id","free","name","Работа без задачи","project","","projectId","","kind","free","priority","normal","difficulty","easy","icon","coffee","color","#73f5df","done",false));return obj("schemaVersion",1,"boot",clock.boot(),"settings",s,"tasks",t,"projects",new JSONArray(),"days",new JSONArray(),"sessions",new JSONArray(),"segments",new JSONArray(),"edits",new JSONArray(),"recent",new JSONArray().put("free"),"selected","free","previous","","dayId","","workMinutes",50,"breakMinutes",10,"intervalCount",0,"phase","work","status","idle","remainingMs",3_000_000L,"totalMs",3_000_000L,"sessionId","","active",JSONObject.NULL,"revision",0,"flow",false);}
    /**
     * Both use the throwing getters, so a state missing these keys fails with JSONException
     * instead of returning null.
     */
    JSONArray arr(String n)throws JSONException{return data.getJSONArray(n);} JSONObject settings()throws JSONException{return data.getJSONObject("settings");}
    /**
     * Linear scan that returns the first object whose id matches, or null; deleted entries stay in
     * the arrays, so callers check archived or deleted flags themselves.
     */
    JSONObject find(String n,String id)throws JSONException{JSONArray a=arr(n);for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);if(o.optString("id").equals(id))return o;}return null;}
    /**
     * Projects are never removed from the array; deletion sets archived, and this view leaves
     * those out.
     */
    JSONArray activeProjects()throws JSONException{JSONArray r=new JSONArray();for(int i=0;i<arr("projects").length();i++){JSONObject p=arr("projects").getJSONObject(i);if(!p.optBoolean("archived"))r.put(p);}return r;}
    JSONObject day()throws JSONException{return find("days",data.optString("dayId"));} JSONObject task(String id)throws JSONException{return find("tasks",id);} JSONObject active(){return data.optJSONObject("active");} String phase(){return data.optString("phase","work");} String status(){return data.optString("status","idle");}
    /**
     * While running, the time left is derived from the elapsed deadline and floored at zero. For
     * example, a deadline of 1,000,000 with elapsed() at 940,000 gives 60,000 ms. Otherwise the
     * stored remainingMs is returned as is.
     */
    long remaining(){return status().equals("running")?Math.max(0,data.optLong("deadlineElapsed")-clock.elapsed()):data.optLong("remainingMs");}
    /**
     * Converts the elapsed deadline to wall time through the anchors taken when the phase started.
     * For example, anchorWall W, anchorElapsed 100,000 and deadlineElapsed 3,100,000 give W +
     * 3,000,000.
     */
    long phaseEndWall(){return data.optLong("anchorWall")+data.optLong("deadlineElapsed")-data.optLong("anchorElapsed");}
    // Elapsed time is only extended while the elapsed clock belongs to the same boot.
    long dayDuration(JSONObject d){if(d==null)return 0;if(d.has("elapsedMs"))return Math.max(0,d.optLong("elapsedMs")+(!d.has("endedAt")&&d.optString("elapsedBoot").equals(clock.boot())?Math.max(0,clock.elapsed()-d.optLong("elapsedAnchor")):0));return Math.max(0,d.optLong("endedAt",clock.wall())-d.optLong("startedAt"));}
    /**
     * Folds the open day's counted time into elapsedMs and re-anchors it, so a reboot loses at
     * most the time since the last touch. It also bumps the revision and stores savedWall, which
     * recoverBoot() uses as the cut-off for the open segment.
     */
    void touch()throws JSONException{JSONObject d=day();if(d!=null&&!d.has("endedAt"))d.put("elapsedMs",dayDuration(d)).put("elapsedAnchor",clock.elapsed()).put("elapsedBoot",clock.boot());data.put("revision",data.optLong("revision")+1);data.put("savedWall",clock.wall());data.put("boot",clock.boot());}
    // After a reboot the open segment is closed at the last saved wall time and a running timer is paused.
    void recoverBoot()throws JSONException{JSONObject a=active();if(a!=null){long end=Math.max(a.optLong("startWall"),data.optLong("savedWall",a.optLong("startWall")));closeActive(a.optLong("startElapsed")+end-a.optLong("startWall"),end);}if(!status().equals("idle")){data.put("status","paused");data.put("remainingMs",Math.max(0,data.optLong("remainingMs")));data.put("recoveryNotice","Телефон перезагрузился. Сессия сохранена до последней записи. Проверь время в истории и нажми «Продолжить».");}data.put("active",JSONObject.NULL);data.put("boot",clock.boot());touch();}
    // Opens a new day if needed and renews routine tasks for today's date.
    void ensureDay()throws JSONException{JSONObject d=day();if(d!=null&&!d.has("endedAt"))return;String id=id();data.put("dayId",id);data.put("intervalCount",0);arr("days").put(obj("id",id,"startedAt",clock.wall(),"date",date(clock.wall()),"timezone",TimeZone.getDefault().getID(),"goal",settings().optInt("goal",200),"elapsedMs",0,"elapsedAnchor",clock.elapsed(),"elapsedBoot",clock.boot()));JSONArray ts=arr("tasks");int n=ts.length();for(int i=0;i<n;i++){JSONObject t=ts.getJSONObject(i);if(t.optString("kind").equals("routine")&&!t.optBoolean("archived")&&!t.optString("occurrenceDate").equals(date(clock.wall()))){JSONObject c=new JSONObject(t.toString());t.put("archived",true);c.put("id",id()).put("done",false).put("archived",false).put("occurrenceDate",date(clock.wall()));c.remove("completedAt");c.remove("completionDayId");ts.put(c);}}if(task(data.optString("selected"))==null||task(data.optString("selected")).optBoolean("archived"))data.put("selected","free");}
    /**
     * Freezes each task's current rate into the session, so changing a task's priority or
     * difficulty later does not change XP for time already in this session. plannedSeconds comes
     * from totalMs, for example 3,000,000 ms gives 3000.0.
     */
    void newSession()throws JSONException{String id=id();JSONObject r=new JSONObject();for(int i=0;i<arr("tasks").length();i++){JSONObject t=arr("tasks").getJSONObject(i);r.put(t.getString("id"),rate(t));}arr("sessions").put(obj("id",id,"dayId",data.optString("dayId"),"startedAt",clock.wall(),"plannedSeconds",data.optLong("totalMs")/1000.0,"rates",r,"complete",false));data.put("sessionId",id);}
    // XP multiplier from priority and difficulty.
    double rate(JSONObject t){if(t==null||t.optString("id").equals("free"))return 1;return(t.optString("priority").equals("critical")?1.3:t.optString("priority").equals("important")?1.15:1)*(t.optString("difficulty").equals("hard")?1.5:t.optString("difficulty").equals("easy")?1:1.25);}
    /**
     * Without a session the task's live rate is used. A task that first appears after the session
     * began gets its rate computed and stored on first use, so that later segments in the session
     * reuse it.
     */
    double currentRate(String id)throws JSONException{JSONObject s=find("sessions",data.optString("sessionId"));if(s==null)return rate(task(id));JSONObject r=s.getJSONObject("rates");if(!r.has(id))r.put(id,rate(task(id)));return r.optDouble(id,1);}
    /**
     * The live segment takes the selected task, or falls back to the no-task name when the task is
     * missing. It copies pauseReason and pauseId from the state as they are at this moment;
     * pause() sets both just before opening a "pause" segment. startElapsed measures the duration,
     * and startWall places the segment in history.
     */
    void openActive(String kind,long e,long w)throws JSONException{String tid=data.optString("selected","free");JSONObject t=task(tid);data.put("active",obj("id",id(),"dayId",data.optString("dayId"),"sessionId",data.optString("sessionId"),"kind",kind,"reason",data.optString("pauseReason","manual"),"pauseId",data.optString("pauseId"),"taskId",tid,"name",t==null?"Работа без задачи":t.optString("name"),"project",t==null?"":t.optString("project"),"rate",currentRate(tid),"startElapsed",e,"startWall",w));}
    /**
     * Does nothing when no segment is open. The duration is the elapsed difference in seconds, and
     * a zero or negative result is dropped instead of being saved. The stored copy loses
     * startElapsed, which has no meaning after a reboot, and gains endWall. active is cleared in
     * every case.
     */
    void closeActive(long e,long w)throws JSONException{JSONObject a=active();if(a==null)return;double d=Math.max(0,(e-a.optLong("startElapsed"))/1000.0);if(d>0){JSONObject s=new JSONObject(a.toString());s.put("seconds",d).put("endWall",w);s.remove("startElapsed");arr("segments").put(s);}data.put("active",JSONObject.NULL);}
    /**
     * The phase is anchored at the given e and w, not at the current time. When advance() passes
     * the old deadline, the next phase therefore runs from that deadline. For example, work ending
     * at elapsed 3,000,000 followed by 600,000 ms of rest gives a rest deadline of 3,600,000, even
     * if advance runs at 3,200,000.
     */
    void runPhase(String p,long ms,long e,long w)throws JSONException{data.put("phase",p).put("status","running").put("remainingMs",ms).put("totalMs",ms).put("anchorElapsed",e).put("anchorWall",w).put("deadlineElapsed",ms+e);openActive(p,e,w);}
    // Moves through every phase whose deadline has passed; in flow mode work never ends on its own.
    public boolean advance()throws JSONException{boolean changed=false;while(status().equals("running")&&clock.elapsed()>=data.optLong("deadlineElapsed")&&(!data.optBoolean("flow")||!phase().equals("work"))){long e=data.optLong("deadlineElapsed");long w=phaseEndWall();closeActive(e,w);if(phase().equals("work")){JSONObject s=find("sessions",data.optString("sessionId"));if(s!=null)s.put("complete",true).put("endedAt",w);int n=data.optInt("intervalCount")+1;data.put("intervalCount",n).put("restStartWall",w);runPhase("rest",(settings().optBoolean("longBreak",true)&&n%2==0?25:data.optInt("breakMinutes",10))*60_000L,e,w);lastTransition="rest";}else{ready();lastTransition="ready";}transitions++;changed=true;}if(changed)touch();return changed;}
    /**
     * Clears active without saving it, so every caller closes the open segment first. Clearing
     * sessionId makes the next start() open a new session.
     */
    void ready()throws JSONException{data.put("phase","work").put("status","idle").put("remainingMs",data.optInt("workMinutes",50)*60_000L).put("totalMs",data.optInt("workMinutes",50)*60_000L).put("sessionId","").put("active",JSONObject.NULL);}
    /**
     * Running is a no-op. ensureDay() opens a new day when none is open, and closeActive() saves
     * the pause segment when resuming. A new session starts only in the work phase without one, so
     * resuming from a pause keeps the same session. The new deadline is now plus the stored
     * remaining time.
     */
    void start()throws JSONException{if(status().equals("running"))return;ensureDay();closeActive(clock.elapsed(),clock.wall());if(phase().equals("work")&&data.optString("sessionId").isEmpty())newSession();long r=data.optLong("remainingMs");data.put("status","running").put("anchorElapsed",clock.elapsed()).put("anchorWall",clock.wall()).put("deadlineElapsed",clock.elapsed()+r);openActive(phase(),clock.elapsed(),clock.wall());}
    /**
     * pause() reads remaining() before changing the status, because the value is only derived
     * while running. Any reason other than "phone" is stored as "manual", and each pause gets a
     * new pauseId, so a pause later split by a task switch still counts once in summaries.
     * select() ignores missing, done, archived or already-selected tasks. It closes the open
     * segment and reopens the same kind under the new task, so time is split at the switch. The
     * recent list puts the chosen id first, drops its older entry and keeps at most 20 ids; for
     * example [a,b,c] with c selected becomes [c,a,b].
     */
    void pause(String reason)throws JSONException{if(!status().equals("running"))return;long r=remaining();closeActive(clock.elapsed(),clock.wall());data.put("remainingMs",r).put("status","paused").put("pauseReason",reason.equals("phone")?"phone":"manual").put("pauseId",id());openActive("pause",clock.elapsed(),clock.wall());}void select(String id)throws JSONException{JSONObject t=task(id);if(t==null||t.optBoolean("done")||t.optBoolean("archived"))return;String old=data.optString("selected");if(old.equals(id))return;JSONObject a=active();String kind=a==null?"":a.optString("kind");closeActive(clock.elapsed(),clock.wall());data.put("previous",old).put("selected",id);JSONArray r=new JSONArray().put(id);for(int i=0;i<arr("recent").length();i++){String x=arr("recent").getString(i);if(!x.equals(id)&&r.length()<20)r.put(x);}data.put("recent",r);if(!kind.isEmpty())openActive(kind,clock.elapsed(),clock.wall());}
    // During rest, extending turns the rest already spent back into work for the same session.
    void extend(int m)throws JSONException{if(m<1||m>120)throw new JSONException("Продление от 1 до 120 минут");if(phase().equals("rest")){closeActive(clock.elapsed(),clock.wall());String sid=data.optString("sessionId");long start=data.optLong("restStartWall");for(int i=0;i<arr("segments").length();i++){JSONObject s=arr("segments").getJSONObject(i);if(!s.optBoolean("deleted")&&s.optString("sessionId").equals(sid)&&s.optString("kind").equals("rest")&&s.optLong("startWall")>=start)s.put("kind","work").put("convertedRest",true);}JSONObject s=find("sessions",sid);boolean wasComplete=s!=null&&s.optBoolean("complete");if(s!=null){s.put("complete",false);s.remove("endedAt");}else newSession();if(wasComplete)data.put("intervalCount",Math.max(0,data.optInt("intervalCount")-1));runPhase("work",m*60_000L,clock.elapsed(),clock.wall());return;}long r=remaining();data.put("remainingMs",r+m*60_000L).put("totalMs",data.optLong("totalMs")+m*60_000L);if(status().equals("running"))data.put("deadlineElapsed",clock.elapsed()+r+m*60_000L).put("anchorElapsed",clock.elapsed()).put("anchorWall",clock.wall());}
    /**
     * advance() runs first so any deadlines already passed are applied before the action sees the
     * phase and status. e and w are read once afterwards, so every step of one action uses the
     * same instant.
     */
    public void command(String action,JSONObject p)throws JSONException{advance();long e=clock.elapsed(),w=clock.wall();switch(action){
        case"select":select(p.getString("id"));break;
        case"start":start();break;
        case"pause":pause(p.optString("reason","manual"));break;
        case"toggle":if(status().equals("running"))pause("manual");else start();break;
        // Only a running work phase can be paused for a call; rest and idle are left unchanged.
        case"phonePause":if(phase().equals("work")&&status().equals("running"))pause("phone");break;
        // Resumes only a work-phase pause that was started for a call, so a manual pause is not
        // ended by this action.
        case"finishPhonePause":if(phase().equals("work")&&status().equals("paused")&&data.optString("pauseReason").equals("phone"))start();break;
        // The open segment is saved before the reset, so time already spent stays in history; the
        // session is left incomplete and the work phase restarts at its full length.
        case"reset":closeActive(e,w);ready();break;
        // Lengths may only change while idle. Both values are range-checked before anything is
        // stored, so a rejected preset leaves the state unchanged; ready() then applies the new
        // work length right away.
        case"preset":if(!status().equals("idle"))throw new JSONException("Сначала сбрось текущий интервал. Учтённое время сохранится.");int work=p.optInt("work",50),rest=p.optInt("rest",10);if(work<1||work>240||rest<1||rest>120)throw new JSONException("Работа 1–240 минут, отдых 1–120 минут");data.put("workMinutes",work).put("breakMinutes",rest);ready();break;
        case"extend":extend(p.optInt("minutes",10));break;
        // Only listed keys are accepted and any other key is silently ignored; the value is stored
        // exactly as sent, with no type check.
        case"setting":String k=p.getString("key");if(Arrays.asList("theme","avatar","visual","motion","soundEnabled","vibrationEnabled","notifications","sound","vibration","longBreak","goal","brightness","speed","soundUri").contains(k))settings().put(k,p.get("value"));break;
        // The name is trimmed before the length check, and every call adds a new project with a
        // fresh id, without comparing names.
        case"saveProject":String name=p.optString("name").trim();if(name.isEmpty()||name.length()>80)throw new JSONException("Введи название проекта до 80 символов");arr("projects").put(obj("id",id(),"name",name));break;
        case"saveTask":saveTask(p);break;
        // The done flag toggles. When the task being completed is the selected one, the open
        // segment first moves to "free", because select() rejects done tasks. completedAt and
        // completionDayId are written only the first time, so undoing and redoing a completion
        // keeps the original time for the XP order.
        case"complete":JSONObject t=task(p.getString("id"));if(t!=null&&!t.optString("id").equals("free")){boolean done=!t.optBoolean("done");if(done&&data.optString("selected").equals(t.optString("id")))select("free");t.put("done",done);if(done&&!t.has("completedAt"))t.put("completedAt",w).put("completionDayId",data.optString("dayId"));}break;
        case"deleteTask":archiveTask(p.getString("id"));break;
        case"deleteProject":deleteProject(p.getString("id"),p.optBoolean("deleteTasks"));break;
        // Only tasks carrying deletedAt can be restored, which excludes routine copies that
        // ensureDay() archived without it. The task is detached when its project is gone or
        // archived.
        case"restoreTask":JSONObject rt=task(p.getString("id"));if(rt!=null&&rt.has("deletedAt")){rt.put("archived",false);rt.remove("deletedAt");JSONObject rp=find("projects",rt.optString("projectId"));if(rp==null||rp.optBoolean("archived"))rt.put("projectId","").put("project","");}break;
        // Ends work early from a running or paused state. The session counts as complete only when
        // its saved, undeleted work reaches plannedSeconds, falling back to workMinutes × 60. Only
        // a complete session raises intervalCount and can earn the 25-minute long break. For
        // example, 2400 s of a planned 3000 s gives the normal break, and a second complete
        // interval (count 2) gives 25 minutes.
        case"beginRest":if(phase().equals("work")&&!status().equals("idle")){closeActive(e,w);JSONObject s=find("sessions",data.optString("sessionId"));double sessionWork=0;for(int i=0;i<arr("segments").length();i++){JSONObject seg=arr("segments").getJSONObject(i);if(!seg.optBoolean("deleted")&&seg.optString("sessionId").equals(data.optString("sessionId"))&&seg.optString("kind").equals("work"))sessionWork+=seg.optDouble("seconds");}boolean ok=s!=null&&sessionWork>=s.optDouble("plannedSeconds",data.optInt("workMinutes")*60);if(s!=null)s.put("endedAt",w).put("complete",ok);if(ok)data.put("intervalCount",data.optInt("intervalCount")+1);data.put("restStartWall",w);runPhase("rest",(ok&&settings().optBoolean("longBreak")&&data.optInt("intervalCount")%2==0?25:data.optInt("breakMinutes",10))*60_000L,e,w);}break;
        // Rest ends at once, and start() opens a new session because ready() cleared the old id.
        case"skipRest":if(phase().equals("rest")){closeActive(e,w);ready();start();}break;
        // The day's counted time is frozen into elapsedMs and endedAt is set, so touch() stops
        // extending it and the next start() opens a new day.
        case"finishDay":closeActive(e,w);JSONObject d=day();if(d!=null)d.put("elapsedMs",dayDuration(d)).put("elapsedAnchor",e).put("endedAt",w);ready();break;
        // Removing endedAt makes the day open again. When the boot is unchanged, dayDuration()
        // then counts from the elapsedAnchor taken at finishDay, so the gap since finishing is
        // included.
        case"resumeDay":JSONObject r=day();if(r!=null)r.remove("endedAt");break;
        case"dismissRecovery":data.remove("recoveryNotice");break;
        // Leaving flow mode past the deadline ends work now, so the overtime stays work.
        case"flow":if(!p.optBoolean("value")&&phase().equals("work")&&status().equals("running")&&e>data.optLong("deadlineElapsed"))data.put("deadlineElapsed",e);data.put("flow",p.optBoolean("value"));break;
        case"deleteSegment":deleteSegment(p.getString("id"));break;
        case"editSegment":editSegment(p);break;
        case"restoreSegment":restoreSegment(p.getString("id"));break;
        // An unknown action throws before touch(), so the revision is not bumped. For a running
        // timer, remainingMs is refreshed so that stored state matches the deadline.
        default:throw new JSONException("Неизвестное действие");}if(status().equals("running"))data.put("remainingMs",remaining());touch();}
    /**
     * A missing or unknown id creates a new task. Each listed field falls back to its default when
     * absent, so an update must send every field it wants to keep. The project name is copied onto
     * the task, and occurrenceDate is set to today, so a routine task saved today is not renewed
     * by ensureDay() until a later date.
     */
    void saveTask(JSONObject p)throws JSONException{String name=p.optString("name").trim();if(name.isEmpty()||name.length()>80)throw new JSONException("Название задачи: 1–80 символов");String pid=p.optString("projectId");JSONObject project=find("projects",pid);if(!pid.isEmpty()&&(project==null||project.optBoolean("archived")))throw new JSONException("Проект удалён. Выбери другой проект или «Без проекта»");JSONObject t=task(p.optString("id"));if(t==null){t=obj("id",id(),"done",false);arr("tasks").put(t);}if(t.optString("id").equals("free"))throw new JSONException("Работу без задачи изменять нельзя");for(String k:Arrays.asList("priority","difficulty","icon","color","kind","projectId"))t.put(k,p.optString(k,k.equals("difficulty")?"medium":k.equals("priority")?"normal":k.equals("icon")?"target":k.equals("color")?"#73f5df":k.equals("kind")?"task":""));t.put("name",name).put("project",project==null?"":project.optString("name")).put("occurrenceDate",date(clock.wall()));}
    /**
     * The built-in task and already archived tasks are ignored. A selected task hands the
     * selection to "free" first, so the open segment moves with it. deletedAt marks the task as
     * restorable.
     */
    void archiveTask(String id)throws JSONException{JSONObject t=task(id);if(t==null||id.equals("free")||t.optBoolean("archived"))return;if(data.optString("selected").equals(id))select("free");t.put("archived",true).put("deletedAt",clock.wall()); }
    // Tasks of a deleted project are either archived or detached from it; a running segment is split around the change.
    void deleteProject(String id,boolean deleteTasks)throws JSONException{JSONObject p=find("projects",id);if(p==null||p.optBoolean("archived"))return;for(int i=0;i<arr("tasks").length();i++){JSONObject t=arr("tasks").getJSONObject(i);if(t.optString("projectId").equals(id)){if(!deleteTasks&&!t.optString("kind").equals("project")){String old=t.optString("id").equals(data.optString("selected"))&&active()!=null?active().optString("kind"):"";if(!old.isEmpty())closeActive(clock.elapsed(),clock.wall());t.put("projectId","").put("project","");if(!old.isEmpty())openActive(old,clock.elapsed(),clock.wall());}else archiveTask(t.optString("id"));}}p.put("archived",true).put("deletedAt",clock.wall());}
    /**
     * Only saved, undeleted segments can be edited, and all checks run before anything is written.
     * A copy of the old segment goes to edits, and originalSeconds keeps the first recorded
     * duration across repeated edits. The duration limit of 3,599,999 s is 59,999 minutes 59
     * seconds. The rate is recomputed from the task's current settings only when the task changes.
     * A segment that becomes a pause, or changes its pause reason, gets a new pauseId and so
     * counts as a separate pause in summaries.
     */
    void editSegment(JSONObject p)throws JSONException{JSONObject s=find("segments",p.getString("id"));if(s==null||s.optBoolean("deleted"))throw new JSONException("Можно редактировать сохранённые отрезки");String oldKind=s.optString("kind");String oldReason=s.optString("reason").equals("phone")?"phone":"manual";String kind=p.optString("kind",oldKind);if(!Arrays.asList("work","rest","pause").contains(kind))throw new JSONException("Неверный тип отрезка");String reason=p.optString("reason",oldKind.equals("pause")?oldReason:"manual");if(kind.equals("pause")&&!Arrays.asList("manual","phone").contains(reason))throw new JSONException("Выбери ручную паузу или перерыв на звонок");double sec=p.has("durationSeconds")?p.getDouble("durationSeconds"):s.optDouble("seconds");if(Double.isNaN(sec)||Double.isInfinite(sec)||sec<0||sec>3_599_999)throw new JSONException("Укажи длительность от 0 до 59 999 минут 59 секунд");String tid=p.optString("taskId",s.optString("taskId"));JSONObject t=task(tid);if(t==null)throw new JSONException("Задача не найдена");arr("edits").put(obj("at",clock.wall(),"action","edit","before",new JSONObject(s.toString())));if(!s.has("originalSeconds"))s.put("originalSeconds",s.optDouble("seconds"));boolean taskChanged=!tid.equals(s.optString("taskId"));s.put("kind",kind).put("taskId",tid).put("name",t.optString("name")).put("project",t.optString("project")).put("seconds",sec).put("edited",true);if(taskChanged)s.put("rate",rate(t));if(kind.equals("pause")){s.put("reason",reason);if(!oldKind.equals("pause")||!oldReason.equals(reason))s.put("pauseId",id());}else{s.remove("reason");s.remove("pauseId");}}
    /**
     * Deleting is soft: the segment stays with a deleted flag and deletedAt, so it can be
     * restored. Both delete and restore log the prior state to edits, and deleting twice or
     * restoring an undeleted segment does nothing.
     */
    void deleteSegment(String id)throws JSONException{JSONObject s=find("segments",id);if(s==null)throw new JSONException("Можно удалить только сохранённый отрезок");if(s.optBoolean("deleted"))return;arr("edits").put(obj("at",clock.wall(),"action","delete","before",new JSONObject(s.toString())));s.put("deleted",true).put("deletedAt",clock.wall());}void restoreSegment(String id)throws JSONException{JSONObject s=find("segments",id);if(s==null||!s.optBoolean("deleted"))return;arr("edits").put(obj("at",clock.wall(),"action","restore","before",new JSONObject(s.toString())));s.remove("deleted");s.remove("deletedAt");}
    // Saved segments plus the open one, cut at the phase deadline unless work runs in flow mode.
    JSONArray segmentsNow()throws JSONException{JSONArray r=new JSONArray();for(int i=0;i<arr("segments").length();i++){JSONObject s=arr("segments").getJSONObject(i);if(!s.optBoolean("deleted"))r.put(new JSONObject(s.toString()));}JSONObject a=active();if(a!=null){JSONObject s=new JSONObject(a.toString());long e=clock.elapsed();if(status().equals("running")&&(!data.optBoolean("flow")||!phase().equals("work")))e=Math.min(e,data.optLong("deadlineElapsed"));s.put("seconds",Math.max(0,(e-a.optLong("startElapsed"))/1000.0)).put("endWall",a.optLong("startWall")+Math.max(0,e-a.optLong("startElapsed"))).put("live",true);r.put(s);}return r;}
    // XP: rated work minutes, a bonus for sessions spread over several tasks, and capped per-day bonuses for completed tasks.
    JSONObject xpFor(String day,JSONArray seg)throws JSONException{Map<String,Double> sessionXp=new HashMap<>();Map<String,Map<String,Double>>sessionTaskSeconds=new HashMap<>();double sec=0;for(int i=0;i<seg.length();i++){JSONObject s=seg.getJSONObject(i);if(!s.optString("kind").equals("work")||!(day.isEmpty()||s.optString("dayId").equals(day)))continue;String sid=s.optString("sessionId");double secondsPart=s.optDouble("seconds");sec+=secondsPart;sessionXp.put(sid,value(sessionXp,sid,0.0)+secondsPart/60.0*s.optDouble("rate",1));Map<String,Double> perTask=sessionTaskSeconds.get(sid);if(perTask==null){perTask=new HashMap<>();sessionTaskSeconds.put(sid,perTask);}String tid=s.optString("taskId");perTask.put(tid,value(perTask,tid,0.0)+secondsPart);}double work=0,multi=0;int multiSessions=0;for(String sid:sessionXp.keySet()){double base=sessionXp.get(sid);int tasks=0;for(Map.Entry<String,Double> entry:sessionTaskSeconds.get(sid).entrySet())if(!entry.getKey().equals("free")&&entry.getValue()>=300)tasks++;double bonus=Math.min(3,Math.max(0,tasks-1))*base*.05;work+=base;multi+=bonus;if(tasks>=2)multiSessions++;}Map<String,Integer> perDay=new HashMap<>();List<JSONObject> completed=new ArrayList<>();for(int i=0;i<arr("tasks").length();i++){JSONObject t=arr("tasks").getJSONObject(i);if(t.has("completedAt")&&t.optBoolean("done"))completed.add(t);}Collections.sort(completed,(a,b)->Long.compare(a.optLong("completedAt"),b.optLong("completedAt")));int completionXp=0;for(JSONObject t:completed){String dayKey=t.optString("completionDayId");double taskSec=0;for(int i=0;i<seg.length();i++){JSONObject s=seg.getJSONObject(i);if(s.optString("kind").equals("work")&&s.optString("taskId").equals(t.optString("id"))&&s.optLong("startWall")<t.optLong("completedAt"))taskSec+=s.optDouble("seconds");}if(taskSec<600)continue;int used=value(perDay,dayKey,0),bonus=Math.min(10,50-used);perDay.put(dayKey,used+bonus);if(day.isEmpty()||day.equals(dayKey))completionXp+=bonus;}return obj("total",(int)Math.floor(work+multi+completionXp+1e-8),"work",work,"multi",multi,"completion",completionXp,"multiSessions",multiSessions,"seconds",sec);}
    /**
     * Totals come from the day's segments, and the day's span comes from its counted duration.
     * Pauses are counted by distinct pauseId, falling back to the segment id, and only when
     * positive, so one pause split across tasks counts once. An interval counts only for a session
     * flagged complete whose work seconds reach plannedSeconds within 0.001. "other" is span minus
     * accounted time, floored at zero. Allocations keep the order in which each task first
     * appears.
     */
    JSONObject summary(JSONObject d,JSONArray seg)throws JSONException{String did=d.optString("id");double work=0,rest=0,pause=0,manualPause=0,phonePause=0,span=dayDuration(d)/1000.0;Set<String>all=new HashSet<>();Set<String>manual=new HashSet<>();Set<String>phone=new HashSet<>();JSONArray alloc=new JSONArray();Map<String,Double>taskWork=new LinkedHashMap<>();for(int i=0;i<seg.length();i++){JSONObject s=seg.getJSONObject(i);if(!s.optString("dayId").equals(did))continue;double seconds=s.optDouble("seconds");switch(s.optString("kind")){case"work":work+=seconds;taskWork.put(s.optString("taskId"),value(taskWork,s.optString("taskId"),0.0)+seconds);break;case"rest":rest+=seconds;break;case"pause":pause+=seconds;String key=s.optString("pauseId").isEmpty()?s.optString("id"):s.optString("pauseId");if(seconds>0)all.add(key);if(s.optString("reason").equals("phone")){phonePause+=seconds;if(seconds>0)phone.add(key);}else{manualPause+=seconds;if(seconds>0)manual.add(key);}break;}}int pauseCount=all.size(),intervals=0;for(int i=0;i<arr("sessions").length();i++){JSONObject s=arr("sessions").getJSONObject(i);if(!s.optString("dayId").equals(did)||!s.optBoolean("complete"))continue;double part=0;for(int j=0;j<seg.length();j++){JSONObject x=seg.getJSONObject(j);if(x.optString("sessionId").equals(s.optString("id"))&&x.optString("kind").equals("work"))part+=x.optDouble("seconds");}if(part+.001>=s.optDouble("plannedSeconds",0))intervals++;}for(Map.Entry<String,Double> entry:taskWork.entrySet()){JSONObject task=task(entry.getKey());alloc.put(obj("id",entry.getKey(),"name",task==null?"Удалённая задача":task.optString("name"),"seconds",entry.getValue()));}return obj("id",did,"date",d.optString("date"),"startedAt",d.optLong("startedAt"),"endedAt",d.optLong("endedAt",0),"span",span,"accounted",work+rest+pause,"work",work,"rest",rest,"pause",pause,"manualPause",manualPause,"phonePause",phonePause,"manualPauseCount",manual.size(),"phonePauseCount",phone.size(),"other",Math.max(0,span-work-rest-pause),"pauseCount",pauseCount,"intervals",intervals,"goal",d.optInt("goal",200),"xp",xpFor(did,seg),"allocations",alloc);}
    // Averages cover finished days of the previous 30 days; level cost grows by 50 XP per level.
    public JSONObject snapshot()throws JSONException{advance();JSONArray seg=segmentsNow();JSONArray days=new JSONArray();JSONObject today=null;for(int i=0;i<arr("days").length();i++){JSONObject d=arr("days").getJSONObject(i);JSONObject s=summary(d,seg);days.put(s);if(d.optString("id").equals(data.optString("dayId")))today=s;}String todayDate=today==null?date(clock.wall()):today.optString("date");Calendar min=Calendar.getInstance();min.setTimeInMillis(today==null?clock.wall():today.optLong("startedAt"));min.set(Calendar.HOUR_OF_DAY,0);min.set(Calendar.MINUTE,0);min.set(Calendar.SECOND,0);min.set(Calendar.MILLISECOND,0);min.add(Calendar.DATE,-30);double work=0,xp=0;int n=0;for(int i=0;i<days.length();i++){JSONObject d=days.getJSONObject(i);if(d.optLong("endedAt")<=0||d.optString("date").equals(todayDate)||d.optLong("startedAt")<min.getTimeInMillis()||d.optLong("startedAt")>=(today==null?clock.wall():today.optLong("startedAt")))continue;n++;work+=d.optDouble("work");xp+=d.getJSONObject("xp").optInt("total");}JSONObject allXp=xpFor("",seg);int progress=allXp.optInt("total"),cost=100,level=1;while(progress>=cost){progress-=cost;cost=50*level+100;level++;}return obj("revision",data.optLong("revision"),"settings",settings(),"tasks",arr("tasks"),"projects",activeProjects(),"selected",data.optString("selected"),"previous",data.optString("previous"),"recent",arr("recent"),"phase",phase(),"status",status(),"pauseReason",status().equals("paused")?data.optString("pauseReason").equals("phone")?"phone":"manual":"","remaining",remaining()/1000.0,"total",data.optLong("totalMs")/1000.0,"workMinutes",data.optInt("workMinutes"),"breakMinutes",data.optInt("breakMinutes"),"flow",data.optBoolean("flow"),"day",today==null?JSONObject.NULL:today,"days",days,"history",seg,"xp",allXp,"level",obj("level",level,"progress",progress,"cost",cost,"next",cost-progress),"average",obj("days",n,"work",n==0?0:work/n,"xp",n==0?0:xp/n),"recoveryNotice",data.optString("recoveryNotice"),"now",clock.wall());}
    /**
     * Formats in the default time zone at the time of the call, so a day's date follows the
     * device's zone; Locale.ROOT keeps the output locale-neutral.
     */
    static String date(long millis){return new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(new Date(millis));}
}
