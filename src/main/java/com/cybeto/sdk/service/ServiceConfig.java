/*
 * Holds the service library's configuration. readFromJson fills the fields from a service JSON
 * object, toJsonString writes them back as a versioned JSON string, and getters and setters expose
 * them in between. Advertiser entries become nested RewardedAppConfig objects, stored in two maps
 * keyed by app id. Each read also rebuilds five built-in pools of localized notification texts
 * from the string constants. pickNotificationMessage later draws a random text from one pool,
 * chosen by its flags and a package name, falling back to English and then to the configured
 * title. readFromJson overwrites fields in place, so a JSONException on a required key leaves the
 * fields before it already changed.
 */
package com.cybeto.sdk.service;

import android.util.Log;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which represents all the configuration parameters parsed from JSON
 * that is provided by service. This information controls behavior of service
 * library.
 */
public class ServiceConfig {

    /**
     * toJsonString writes this as the version field. Because it is at least 2, readFromJson reads
     * the enabled flag back from its own output.
     */
    private static final int CURRENT_VERSION = 3;
    /**
     * The log tag is the fully qualified class name, shared by the android.util.Log calls and the
     * SDK Logger calls.
     */
    private static final String TAG = ServiceConfig.class.getName();
    /**
     * readFromJson assigns this only when the version is 2 or higher. Older configs keep whatever
     * value the object already holds, which is false on a fresh instance.
     */
    private boolean enabled = false;
    /**
     * Every readFromJson call replaces this from the required timeout key, so the 5 survives only
     * on an instance that has never been read.
     */
    private int timeout = 5;
    private String id = "";
    private String startUri = "";
    /**
     * Keyed by RewardedAppConfig.getAppId(). It is null until readFromJson or setAdvertisers runs.
     * After that it holds a Hashtable or, after a parse failure, the read-only empty map from
     * Collections.
     */
    private Map<String,RewardedAppConfig> advertisers;
    /**
     * Same shape and lifecycle as advertisers, filled from the otherAdvertisers key by an
     * identical loop.
     */
    private Map<String,RewardedAppConfig> otherAdvertisers;
    private  boolean notificationsEnabled = false;
    private String shortTitle = "";
    private String title = "";
    private String text = "";
    private String sound = "";
    private String icon = "";
    private String smallIcon = "";
    private String color = "";
    /**
     * readFromJson always overwrites this, falling back to 30 when the key is absent, so 0 holds
     * only before the first read.
     */
    private int notificationTimeout = 0;
    private boolean enableTracking = false;
    private String apiKey = "";
    private String advertisingId = "";
    private String userAgent = "";
    private String testVendorId = "";
    /**
     * readFromJson overwrites this with false when the key is absent, so the true here holds only
     * before the first read.
     */
    private boolean tasksEnabled = true;
    private boolean sessionEventEnabled = false;
    private boolean clientServiceEventGroupEnabled = false;
    private String platform = "";
    private boolean proxyEnabled = false;
    private boolean sessionTracking = false;
    /**
     * Both lists are recreated empty on every readFromJson call. After a read they are never null,
     * even when the JSON lacks them.
     */
    private List<String> sessionTrackingApps;
    private List<String> sessionTrackingBlackList;
    private long sessionTrackingRefresh = 3600000;
    /**
     * On read this is overwritten, with an optInt fallback of 15000 when the key is absent.
     */
    private long sessionTrackingMin = 15;
    private long rewardingFailedEventRetryInterval = 0;
    /**
     * Each message map goes from an id such as notification1 to a map from language code to text.
     * pickNotificationMessage picks the id at random and the language from the device locale.
     */
    private Map<String, Map<String, String>> rewardMessages;
    private Map<String, Map<String, String>> angelaComeBackMessages;
    private Map<String, Map<String, String>> comeBackMessages;
    private Map<String, Map<String, String>> coinMessages;
    private Map<String, Map<String, String>> goldBarMessages;
    /**
     * Only setCustomMessages sets this. readFromJson never touches it and toJsonString never
     * writes it, so it does not survive a save and reload.
     */
    private Map<String, Map<String, String>> customMessages;
    /**
     * Unlike the string fields above, this starts null. It becomes the empty string when read from
     * JSON without the key.
     */
    private String storeId;
    /**
     * Read with a fallback of 1 when the key is absent; it is 0.0 before any read.
     */
    private double exchangeRate;

    /**
     * These key names are shared by readFromJson and toJsonString. Renaming one changes both the
     * accepted input and the written output, so strings saved with the old name would no longer be
     * read under it.
     */
    private static String VERSION_KEY = "version";
    private static String ENABLED_KEY = "enabled";
    private static String TIMEOUT_KEY = "timeout";
    private static String ID_KEY = "id";
    private static String START_URI_KEY = "startUri";
    private static String ADVERTISERS_KEY = "advertisers";
    private static String OTHER_ADVERTISERS_KEY = "otherAdvertisers";
    private static String NOTIFICATIONS_ENABLED_KEY = "notificationsEnabled";
    private static String SHORT_TITLE_KEY = "shortTitle";
    private static String TITLE_KEY = "title";
    private static String TEXT_KEY = "text";
    private static String SOUND_KEY = "sound";
    private static String ICON_KEY = "icon";
    private static String SMALL_ICON_KEY = "smallIcon";
    private static String COLOR_KEY = "color";
    private static String NOTIFICATION_TIMEOUT_KEY = "notificationTimeout";
    private static String ENABLE_TRACKING_KEY = "enableTracking";
    private static String API_KEY_KEY = "apiKey";
    private static String ADVERTISING_ID_KEY = "advertisingId";
    private static String USER_AGENT_KEY = "userAgent";
    private static String TEST_VENDOR_ID_KEY = "testVendorId";
    private static String TASKS_ENABLED_KEY = "tasksEnabled";
    private static String SESSION_EVENT_ENABLED_KEY = "sessionEventEnabled";
    private static String CLIENT_SERVICE_EVENT_GROUP_ENABLED_KEY = "clientServiceEventGroupEnabled";
    private static String PLATFORM_KEY = "platform";
    private static String PROXY_ENABLED_KEY = "proxyEnabled";
    private static String SESSION_TRACKING_KEY = "sessionTracking";
    private static String SESSION_TRACKING_APPS_KEY = "sessionTrackingApps";
    private static String SESSION_TRACKING_REFRESH_KEY = "sessionTrackingRefresh";
    private static String SESSION_TRACKING_BLACK_LIST_KEY = "sessionTrackingBlackList";
    private static String SESSION_TRACKING_MIN_KEY = "sessionTrackingMin";
    private static String REWARDING_FAILED_RETRY_INTERVAL_KEY = "rewardingFailedEventRetryInterval";
    private static String STORE_ID_KEY = "storeId";
    private static String EXCHANGE_RATE_KEY = "exchangeRate";

    /**
     * Six localized texts (notification1 to notification6) in twelve languages each. They are used
     * when a reward is triggered but withReward is false. readFromJson parses them into
     * rewardMessages.
     */
    private static final String REWARD_MESSAGES_JSON = "{\"notification1\":{\n" +
            "\"en\":\"Reward for you!\",\n" +
            "\"zh\":\"给你的奖励！\",\n" +
            "\"ja\":\"報酬です!\",\n" +
            "\"ko\":\"당신을 위한 리워드!\",\n" +
            "\"de\":\"Belohnung für dich!\",\n" +
            "\"fr\":\"Récompense pour toi !\",\n" +
            "\"es\":\"¡Una recompensa para ti!\",\n" +
            "\"pt\":\"Recompensa para você!\",\n" +
            "\"it\":\"Una ricompensa per te!\",\n" +
            "\"ru\":\"Твоя награда!\",\n" +
            "\"tr\":\"İşte ödülün!\",\n" +
            "\"ar\":\"مكافأة من أجلك!\"},\n" +
            "\"notification2\":{\n" +
            "\"en\":\"Collect your reward!\",\n" +
            "\"zh\":\"领取你的奖励！\",\n" +
            "\"ja\":\"報酬を受け取りましょう!\",\n" +
            "\"ko\":\"리워드를 모으세요!\",\n" +
            "\"de\":\"Hol deine Belohnung!\",\n" +
            "\"fr\":\"Récupère ta récompense !\",\n" +
            "\"es\":\"¡Recoge tu recompensa!\",\n" +
            "\"pt\":\"Pegue sua recompensa!\",\n" +
            "\"it\":\"Riscuoti la tua ricompensa!\",\n" +
            "\"ru\":\"Забери свою награду!\",\n" +
            "\"tr\":\"Ödülünü topla!\",\n" +
            "\"ar\":\"اجمع مكافأتك!\"},\n" +
            "\"notification3\":{\n" +
            "\"en\":\"Reward earned!\",\n" +
            "\"zh\":\"所获奖励！\",\n" +
            "\"ja\":\"報酬を入手しました!\",\n" +
            "\"ko\":\"리워드를 획득했어요!\",\n" +
            "\"de\":\"Belohnung verdient!\",\n" +
            "\"fr\":\"Récompense gagnée !\",\n" +
            "\"es\":\"¡Has obtenido una recompensa!\",\n" +
            "\"pt\":\"Recompensa conquistada!\",\n" +
            "\"it\":\"Ricompensa guadagnata!\",\n" +
            "\"ru\":\"Ты получаешь награду!\",\n" +
            "\"tr\":\"Ödül kazanıldı!\",\n" +
            "\"ar\":\"ربحت مكافأة!\"},\n" +
            "\"notification4\":{\n" +
            "\"en\":\"Get your reward!\",\n" +
            "\"zh\":\"拿走你的奖励！\",\n" +
            "\"ja\":\"報酬を入手!\",\n" +
            "\"ko\":\"리워드를 차지하세요!\",\n" +
            "\"de\":\"Erhalte deine Belohnung!\",\n" +
            "\"fr\":\"Viens chercher ta récompense !\",\n" +
            "\"es\":\"¡Consigue tu recompensa!\",\n" +
            "\"pt\":\"Obtenha sua recompensa!\",\n" +
            "\"it\":\"Ottieni la tua ricompensa!\",\n" +
            "\"ru\":\"Получи свою награду!\",\n" +
            "\"tr\":\"Ödülünü al!\",\n" +
            "\"ar\":\"احصل على مكافأتك!\"},\n" +
            "\"notification5\":{\n" +
            "\"en\":\"Reward! Collect now!\",\n" +
            "\"zh\":\"奖励！现在就领！\",\n" +
            "\"ja\":\"報酬です! 今すぐ受け取りましょう!\",\n" +
            "\"ko\":\"리워드가 있어요! 지금 수집하세요!\",\n" +
            "\"de\":\"Belohnung! Jetzt holen!\",\n" +
            "\"fr\":\"Récompense ! Viens la chercher !\",\n" +
            "\"es\":\"¡Recompensa! ¡Recógela ya!\",\n" +
            "\"pt\":\"Recompensa! Pegue agora!\",\n" +
            "\"it\":\"Una ricompensa! Riscuotila subito!\",\n" +
            "\"ru\":\"Награда! Получи её сейчас!\",\n" +
            "\"tr\":\"Ödül! Hemen topla!\",\n" +
            "\"ar\":\"مكافأة! اجمعها الآن!\"},\n" +
            "\"notification6\":{\n" +
            "\"en\":\"Spend your reward!\",\n" +
            "\"zh\":\"花掉你的奖励！\",\n" +
            "\"ja\":\"報酬を使いましょう!\",\n" +
            "\"ko\":\"리워드를 사용하세요!\",\n" +
            "\"de\":\"Verwende deine Belohnung!\",\n" +
            "\"fr\":\"Utilise ta récompense !\",\n" +
            "\"es\":\"¡Utiliza tu recompensa!\",\n" +
            "\"pt\":\"Use sua recompensa!\",\n" +
            "\"it\":\"Spendi la tua ricompensa!\",\n" +
            "\"ru\":\"Потрать свою награду!\",\n" +
            "\"tr\":\"Ödülünü harca!\",\n" +
            "\"ar\":\"أنفق مكافأتك!\"}}\n";

    /**
     * Six entries, used by pickNotificationMessage when no reward is triggered and the package
     * name equals the one it tests for. readFromJson parses them into angelaComeBackMessages.
     */
    private static final String COME_BACK_PLAY_MESSAGES_JSON = "{\"notification1\":{\"en\":\"Come back to play!\",\n" +
            "\"zh\":\"回来玩吧！\",\n" +
            "\"ja\":\"プレイしに戻ってきて!\",\n" +
            "\"ko\":\"돌아와서 플레이해요!\",\n" +
            "\"de\":\"Komm zurück zum Spielen!\",\n" +
            "\"fr\":\"Reviens jouer !\",\n" +
            "\"es\":\"¡Vuelve a jugar!\",\n" +
            "\"pt\":\"Volte para jogar!\",\n" +
            "\"it\":\"Torna a giocare!\",\n" +
            "\"ru\":\"Вернись и сыграй!\",\n" +
            "\"tr\":\"Oyuna geri dön!\",\n" +
            "\"ar\":\"عد لتلعب!\"},\n" +
            "\"notification2\":{\"en\":\"Angela is ready!\",\n" +
            "\"zh\":\"安吉拉已就绪！\",\n" +
            "\"ja\":\"アンジェラが待っているよ!\",\n" +
            "\"ko\":\"안젤라는 준비됐어요!\",\n" +
            "\"de\":\"Angela ist bereit!\",\n" +
            "\"fr\":\"Angela est prête !\",\n" +
            "\"es\":\"¡Angela está lista!\",\n" +
            "\"pt\":\"Angela está pronta!\",\n" +
            "\"it\":\"Angela è pronta!\",\n" +
            "\"ru\":\"Анджела готова!\",\n" +
            "\"tr\":\"Angela hazır!\",\n" +
            "\"ar\":\"أنجيلا جاهزة!\"},\n" +
            "\"notification3\":{\"en\":\"Angela forever!\",\n" +
            "\"zh\":\"永远的安吉拉！\",\n" +
            "\"ja\":\"アンジェラよ、いつまでも!\",\n" +
            "\"ko\":\"안젤라여, 영원하라!\",\n" +
            "\"de\":\"Für immer Angela!\",\n" +
            "\"fr\":\"Angela pour toujours !\",\n" +
            "\"es\":\"¡Angela para siempre!\",\n" +
            "\"pt\":\"Angela para sempre!\",\n" +
            "\"it\":\"Evviva Angela!\",\n" +
            "\"ru\":\"Анджела навсегда!\",\n" +
            "\"tr\":\"Sonsuza dek Angela!\",\n" +
            "\"ar\":\"أنجيلا للأبد!\"},\n" +
            "\"notification4\":{\"en\":\"Angela still rocks!\",\n" +
            "\"zh\":\"安吉拉仍充满活力！\",\n" +
            "\"ja\":\"アンジェラはまだまだ楽しい!\",\n" +
            "\"ko\":\"안젤라는 아직도 끝내줘요!\",\n" +
            "\"de\":\"Angela rockt immer noch!\",\n" +
            "\"fr\":\"Angela toujours au top!\",\n" +
            "\"es\":\"¡Angela sigue arrasando!\",\n" +
            "\"pt\":\"Angela ainda arrasa!\",\n" +
            "\"it\":\"Angela è sempre super!\",\n" +
            "\"ru\":\"Анджела круче всех!\",\n" +
            "\"tr\":\"Angela, hala harika!\",\n" +
            "\"ar\":\"أنجيلا لا تزال تبهر!\"},\n" +
            "\"notification5\":{\"en\":\"Bored? Come back to play!\",\n" +
            "\"zh\":\"无聊啦？回来玩吧！\",\n" +
            "\"ja\":\"暇してる?プレイしに戻っておいで!\",\n" +
            "\"ko\":\"지루해요? 돌아와서 플레이해요!\",\n" +
            "\"de\":\"Langeweile? Komm zurück zum Spielen!\",\n" +
            "\"fr\":\"Rien à faire ? Reviens jouer !\",\n" +
            "\"es\":\"¿Te aburres? ¡Vuelve a jugar!\",\n" +
            "\"pt\":\"Com tédio? Volte para jogar!\",\n" +
            "\"it\":\"Ti annoi? Torna a giocare!\",\n" +
            "\"ru\":\"Скучно? Вернись и сыграй!\",\n" +
            "\"tr\":\"Sıkıldın mı? Oyuna geri dön!\",\n" +
            "\"ar\":\"تشعر بالملل؟ عد لتلعب!\"},\n" +
            "\"notification6\":{\"en\":\"Tap here to come back!\",\n" +
            "\"zh\":\"点这里回来！\",\n" +
            "\"ja\":\"ここをタップしてもどってきて!\",\n" +
            "\"ko\":\"여기를 누르고 돌아와요!\",\n" +
            "\"de\":\"Tippe hier, um zurückzugehen!\",\n" +
            "\"fr\":\"Touche ici pour revenir !\",\n" +
            "\"es\":\"¡Pulsa aquí para volver!\",\n" +
            "\"pt\":\"Toque aqui para voltar!\",\n" +
            "\"it\":\"Tocca qui per tornare!\",\n" +
            "\"ru\":\"Нажми сюда, чтобы вернуться!\",\n" +
            "\"tr\":\"Geri dönmek için buraya dokun!\",\n" +
            "\"ar\":\"انقر هنا للعودة!\"}}";

    /**
     * Four entries for the no-reward case with any other package name. pickNotificationMessage
     * sets max to 4 to match, so every entry from notification1 to notification4 can be drawn.
     */
    private static final String COME_BACK_MESSAGES_JSON = "{\"notification1\":{\"en\":\"Hey! Come back!\",\n" +
            "\"zh\":\"嘿！回来吧！\",\n" +
            "\"ja\":\"ねえ! もどってきて!\",\n" +
            "\"ko\":\"여기요! 돌아와요!\",\n" +
            "\"de\":\"Hey! Komm zurück!\",\n" +
            "\"fr\":\"Hé ! Reviens !\",\n" +
            "\"es\":\"¡Eh! ¡Vuelve!\",\n" +
            "\"pt\":\"Ei! Por favor, volte!\",\n" +
            "\"it\":\"Ehi, torna indietro!\",\n" +
            "\"ru\":\"Эй! Возвращайся!\",\n" +
            "\"tr\":\"Hey! Geri dön!\",\n" +
            "\"ar\":\"مهلاً! عُد!\"},\n" +
            "\"notification2\":{\"en\":\"Tap here to come back!\",\n" +
            "\"zh\":\"点这里回来！\",\n" +
            "\"ja\":\"ここをタップしてもどってきて!\",\n" +
            "\"ko\":\"여기를 누르고 돌아와요!\",\n" +
            "\"de\":\"Tippe hier, um zurückzugehen!\",\n" +
            "\"fr\":\"Touche ici pour revenir !\",\n" +
            "\"es\":\"¡Pulsa aquí para volver!\",\n" +
            "\"pt\":\"Toque aqui para voltar!\",\n" +
            "\"it\":\"Tocca qui per tornare!\",\n" +
            "\"ru\":\"Нажми сюда, чтобы вернуться!\",\n" +
            "\"tr\":\"Geri dönmek için buraya dokun!\",\n" +
            "\"ar\":\"انقر هنا للعودة!\"},\n" +
            "\"notification3\":{\"en\":\"Bored? Come back to play!\",\n" +
            "\"zh\":\"无聊啦？回来玩吧！\",\n" +
            "\"ja\":\"暇してる?プレイしに戻っておいで!\",\n" +
            "\"ko\":\"지루해요? 돌아와서 플레이해요!\",\n" +
            "\"de\":\"Langeweile? Komm zurück zum Spielen!\",\n" +
            "\"fr\":\"Rien à faire ? Reviens jouer !\",\n" +
            "\"es\":\"¿Te aburres? ¡Vuelve a jugar!\",\n" +
            "\"pt\":\"Com tédio? Volte para jogar!\",\n" +
            "\"it\":\"Ti annoi? Torna a giocare!\",\n" +
            "\"ru\":\"Скучно? Вернись и сыграй!\",\n" +
            "\"tr\":\"Sıkıldın mı? Oyuna geri dön!\",\n" +
            "\"ar\":\"تشعر بالملل؟ عد لتلعب!\"},\n" +
            "\"notification4\":{\"en\":\"Come back! Play now!\",\n" +
            "\"zh\":\"回来吧！现在就玩！\",\n" +
            "\"ja\":\"もどってきて! 今すぐプレイしよう!\",\n" +
            "\"ko\":\"돌아와요! 지금 플레이해요!\",\n" +
            "\"de\":\"Komm zurück! Spiel jetzt!\",\n" +
            "\"fr\":\"Reviens ! Joue maintenant !\",\n" +
            "\"es\":\"¡Vuelve! ¡Juega ahora!\",\n" +
            "\"pt\":\"Por favor, volte! Jogue agora!\",\n" +
            "\"it\":\"Torna indietro! Gioca ora!\",\n" +
            "\"ru\":\"Вернись и поиграй с нами!\",\n" +
            "\"tr\":\"Geri dön! Hemen oyna!\",\n" +
            "\"ar\":\"عُد! العب الآن!\"}}";

    // reward notification messages with an amount placeholder
    private static final String COIN_MESSAGES_JSON = "{\"notification1\":{\"en\":\"{0} coins waiting for you!\",\n" +
            "\"zh\":\"{0}枚金币正等着你呢！\",\n" +
            "\"ja\":\"{0}枚のコインが待っています!\",\n" +
            "\"ko\":\"{0} 코인이 당신을 기다려요!\",\n" +
            "\"de\":\"{0} Münzen warten auf dich!\",\n" +
            "\"fr\":\"{0} pièces t''attendent !\",\n" +
            "\"es\":\"¡{0} monedas te esperan!\",\n" +
            "\"pt\":\"{0} moedas estão esperando por você!\",\n" +
            "\"it\":\"{0} monete ti stanno aspettando!\",\n" +
            "\"ru\":\"Тебя ждут монеты! {0} шт.\",\n" +
            "\"tr\":\"{0} akçe seni bekliyor!\",\n" +
            "\"ar\":\"{0} عملة معدنية في انتظارك!\"},\n" +
            "\"notification2\":{\"en\":\"Collect {0} coins!\",\n" +
            "\"zh\":\"领取{0}枚金币！\",\n" +
            "\"ja\":\"{0}枚のコインを受け取りましょう!\",\n" +
            "\"ko\":\"{0} 코인을 모으세요!\",\n" +
            "\"de\":\"Sammle {0} Münzen!\",\n" +
            "\"fr\":\"Récupère {0} pièces !\",\n" +
            "\"es\":\"¡Reúne {0} monedas!\",\n" +
            "\"pt\":\"Colete {0} moedas!\",\n" +
            "\"it\":\"Ottieni {0} monete!\",\n" +
            "\"ru\":\"Собери монеты: {0} шт.\",\n" +
            "\"tr\":\"{0} akçe topla!\",\n" +
            "\"ar\":\"اجمع {0} عملة معدنية!\"},\n" +
            "\"notification3\":{\"en\":\"Reward! Collect {0} coins now!\",\n" +
            "\"zh\":\"奖励！马上领取{0}枚金币！\",\n" +
            "\"ja\":\"報酬です! {0}枚のコインを今すぐ受け取りましょう!\",\n" +
            "\"ko\":\"리워드! 지금 바로 {0} 코인을 모으세요!\",\n" +
            "\"de\":\"Belohnung! Sammle jetzt {0} Münzen!\",\n" +
            "\"fr\":\"Récompense ! Récupère {0} pièces maintenant !\",\n" +
            "\"es\":\"¡Recompensa! ¡Reúne {0} monedas ahora!\",\n" +
            "\"pt\":\"Recompensa! Colete {0} moedas agora!\",\n" +
            "\"it\":\"Ricompensa! Ottieni subito {0} monete!\",\n" +
            "\"ru\":\"Награда! Собери монеты: {0} шт.\",\n" +
            "\"tr\":\"Ödül! Hemen {0} akçe al!\",\n" +
            "\"ar\":\"مكافأة! اجمع {0} عملة معدنية الآن!\"},\n" +
            "\"notification4\":{\"en\":\"Come back! Get {0} coins!\",\n" +
            "\"zh\":\"回来！领取{0}枚金币！\",\n" +
            "\"ja\":\"戻ってきてください! {0}枚のコインを入手しましょう!\",\n" +
            "\"ko\":\"돌아와요! {0} 코인을 차지하세요!\",\n" +
            "\"de\":\"Komm zurück! Hol dir {0} Münzen!\",\n" +
            "\"fr\":\"Reviens ! Récupère {0} pièces !\",\n" +
            "\"es\":\"¡Regresa! ¡Consigue {0} monedas!\",\n" +
            "\"pt\":\"Volte! Ganhe {0} moedas!\",\n" +
            "\"it\":\"Ritorna per avere {0} monete!\",\n" +
            "\"ru\":\"Вернись! Собери монеты: {0} шт.\",\n" +
            "\"tr\":\"Geri dön! {0} akçe al!\",\n" +
            "\"ar\":\"عُد! احصل على {0} عملة معدنية!\"}}";

    /**
     * Three entries for the reward case with the second package name that pickNotificationMessage
     * tests, matching its max of 3. Like the coin texts, each keeps a {0} placeholder and doubled
     * apostrophes, which pickNotificationMessage returns unchanged.
     */
    private static final String GOLD_BAR_MESSAGES_JSON = "{\"notification1\":{\"en\":\"{0} gold bars waiting for you!\",\n" +
            "\"zh\":\"{0} 根金条正等着你呢！\",\n" +
            "\"ja\":\"{0}個の金の延べ棒が待っています!\",\n" +
            "\"ko\":\"{0}개의 금괴가 당신을 기다려요!\",\n" +
            "\"de\":\"{0} Goldbarren warten auf dich!\",\n" +
            "\"fr\":\"{0} lingots t''attendent !\",\n" +
            "\"es\":\"¡{0} barras de oro te esperan!\",\n" +
            "\"pt\":\"{0} barras de ouro estão esperando por você!\",\n" +
            "\"it\":\"Ci sono {0} lingotti d''oro ad attenderti!\",\n" +
            "\"ru\":\"Тебя ждут слитки золота! {0} шт.\",\n" +
            "\"tr\":\"{0} külçe altın seni bekliyor!\",\n" +
            "\"ar\":\"{0} من سبائك بانتظارك!\"},\n" +
            "\"notification2\":{\"en\":\"Collect {0} gold bars!\",\n" +
            "\"zh\":\"领取 {0} 根金条！\",\n" +
            "\"ja\":\"{0}個の金の延べ棒を受け取りましょう!\",\n" +
            "\"ko\":\"{0}개의 금괴를 모으세요!\",\n" +
            "\"de\":\"Sammle {0} Goldbarren!\",\n" +
            "\"fr\":\"Récupère {0} lingots !\",\n" +
            "\"es\":\"¡Reúne {0} barras de oro!\",\n" +
            "\"pt\":\"Colete {0} barras de ouro!\",\n" +
            "\"it\":\"Raccogli {0} lingotti d''oro!\",\n" +
            "\"ru\":\"Забери слитки золота! {0} шт.\",\n" +
            "\"tr\":\"{0} külçe altın topla!\",\n" +
            "\"ar\":\"اجمع {0} من سبائك!\"},\n" +
            "\"notification3\":{\"en\":\"Come back! Get {0} gold bars!\",\n" +
            "\"zh\":\"回来！获得 {0} 根金条！\",\n" +
            "\"ja\":\"戻ってきてください! {0}個の金の延べ棒を入手しましょう!\",\n" +
            "\"ko\":\"돌아와요! {0}개의 금괴를 받으세요!\",\n" +
            "\"de\":\"Komm zurück! Hol dir {0} Goldbarren!\",\n" +
            "\"fr\":\"Reviens ! Ramasse {0} lingots !\",\n" +
            "\"es\":\"¡Regresa! ¡Consigue {0} barras de oro!\",\n" +
            "\"pt\":\"Volte! Pegue {0} barras de ouro!\",\n" +
            "\"it\":\"Torna indietro! Ottieni {0} lingotti d''oro!\",\n" +
            "\"ru\":\"Вернись! Получи слитки золота! {0} шт.\",\n" +
            "\"tr\":\"Geri dön!  {0} Külçe altın al!\",\n" +
            "\"ar\":\"عُد! احصل على {0} من سبائك!\"}}";

    /**
     * Overwrites this object's fields from a service config object. Keys read with get* are
     * required: timeout, id, startUri and notificationsEnabled, plus enabled when the version is 2
     * or more. A missing or mistyped one throws JSONException out of the method, after the fields
     * before it have already changed. The advertiser arrays fail soft to an empty map, optional
     * keys use opt* fallbacks, and the message pools are rebuilt from the constants whatever the
     * input holds.
     */
    public void readFromJson(JSONObject json) throws JSONException {
        // Previous versions did not have version field, so its 1 if missing
        int version = 1;
        // A missing or non-numeric version is caught here instead of thrown, so inputs without a
        // version still parse.
        try {
            version = json.getInt(VERSION_KEY);
        } catch (JSONException e) {
            // The failure is logged at debug level only, and version stays 1.
            Log.d(TAG, "Missing version field");
        }

        // With {"version":1} or no version, this is skipped and enabled is left unchanged. With
        // {"version":3}, enabled becomes required and its absence throws.
        if (version >= 2) {
            enabled = json.getBoolean(ENABLED_KEY);
        }

        // These three are required. Each throws JSONException when missing, and nothing below runs
        // in that case.
        timeout = json.getInt(TIMEOUT_KEY);
        id = json.getString(ID_KEY);
        startUri = json.getString(START_URI_KEY);
        // Any JSONException in this block, whether from a missing key, a non-array value, or one
        // entry lacking a required field, ends with an empty map. All entries parsed so far are
        // discarded.
        try {
            JSONArray array = json.getJSONArray(ADVERTISERS_KEY);
            if (array != null && array.length() >= 0) {

                // A fresh Hashtable replaces any earlier map, so entries from a previous read
                // never carry over into this one.
                advertisers = new Hashtable<String,RewardedAppConfig>();

                for (int i = 0; i < array.length(); i++) {
                    RewardedAppConfig advertiser = new RewardedAppConfig();
                    advertiser.readFromJson(array.getJSONObject(i));
                    // Duplicate appId values overwrite one another. With two entries for "a", the
                    // one later in the array is kept.
                    advertisers.put(advertiser.getAppId(), advertiser);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse rewarding configuration", e);
            // The map from Collections.emptyMap is read-only. A caller that puts into
            // getAdvertisers() after a failed parse gets UnsupportedOperationException.
            advertisers = Collections.emptyMap();
        }

        // Same parsing and failure rule as for advertisers, applied to otherAdvertisers
        // separately, so one list failing does not empty the other.
        try {
            JSONArray array = json.getJSONArray(OTHER_ADVERTISERS_KEY);
            if (array != null && array.length() >= 0) {

                otherAdvertisers = new Hashtable<String,RewardedAppConfig>();

                for (int i = 0; i < array.length(); i++) {
                    RewardedAppConfig advertiser = new RewardedAppConfig();
                    advertiser.readFromJson(array.getJSONObject(i));
                    otherAdvertisers.put(advertiser.getAppId(), advertiser);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse rewarding configuration", e);
            // As with advertisers, this replaces any partially filled map with a read-only empty
            // one.
            otherAdvertisers = Collections.emptyMap();
        }

        // Required like timeout. A missing key throws out of readFromJson even though both
        // advertiser maps have already been replaced.
        notificationsEnabled = json.getBoolean(NOTIFICATIONS_ENABLED_KEY);
        // From here on every key is optional: opt* returns the given fallback when the key is
        // absent, so these lines do not throw on a missing key.
        shortTitle = json.optString(SHORT_TITLE_KEY, "");
        title = json.optString(TITLE_KEY, "");
        text = json.optString(TEXT_KEY, "");
        sound = json.optString(SOUND_KEY, "");
        icon = json.optString(ICON_KEY, "");
        smallIcon = json.optString(SMALL_ICON_KEY, "");
        color = json.optString(COLOR_KEY, "");
        // The fallback of 30 applies only when the key is absent; an explicit 0 in the JSON is
        // kept.
        notificationTimeout = json.optInt(NOTIFICATION_TIMEOUT_KEY, 30);
        enableTracking = json.optBoolean(ENABLE_TRACKING_KEY, false);
        apiKey = json.optString(API_KEY_KEY, "");
        advertisingId = json.optString(ADVERTISING_ID_KEY, "");
        userAgent = json.optString(USER_AGENT_KEY, "");
        testVendorId = json.optString(TEST_VENDOR_ID_KEY, "");
        // An absent key yields false here, replacing the true the field starts with.
        tasksEnabled = json.optBoolean(TASKS_ENABLED_KEY, false);
        sessionEventEnabled = json.optBoolean(SESSION_EVENT_ENABLED_KEY, false);
        clientServiceEventGroupEnabled = json.optBoolean(CLIENT_SERVICE_EVENT_GROUP_ENABLED_KEY, false);
        // Platform becomes "ANDROID" when the service omits it, instead of the empty string the
        // field starts with.
        platform = json.optString(PLATFORM_KEY,"ANDROID");
        proxyEnabled = json.optBoolean(PROXY_ENABLED_KEY, false);
        sessionTracking = json.optBoolean(SESSION_TRACKING_KEY, false);
        // The fallback matches the field's initial value, so an absent key leaves it at 3600000.
        sessionTrackingRefresh = json.optLong(SESSION_TRACKING_REFRESH_KEY, 3600000);
        // The fallback is 86400000 when the key is absent. toJsonString writes the value back, so
        // a reload keeps whatever was read.
        rewardingFailedEventRetryInterval = json.optLong(REWARDING_FAILED_RETRY_INTERVAL_KEY, 86400000);
        storeId = json.optString(STORE_ID_KEY, "");
        // An exchange rate of 1 is used when the key is absent; any numeric value in the JSON is
        // stored as a double.
        exchangeRate = json.optDouble(EXCHANGE_RATE_KEY, 1);

        // The list is created before the try, so a failure on one element still keeps the apps
        // read before it, and the field is never null after this line.
        sessionTrackingApps = new ArrayList<>();
        try {
            // optJSONArray returns null for a missing or non-array value. In that case the loop is
            // skipped and the list stays empty instead of throwing.
            JSONArray array = json.optJSONArray(SESSION_TRACKING_APPS_KEY);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    sessionTrackingApps.add(array.getString(i));
                }
            }
        } catch (Exception e) {
        }
        // The optInt fallback of 15000 applies when the key is absent, and the int result is
        // widened into the long field.
        sessionTrackingMin = json.optInt(SESSION_TRACKING_MIN_KEY, 15000);
        // Same pattern as the apps list: empty when the key is absent, partial when an element
        // fails, and the exception is swallowed.
        sessionTrackingBlackList = new ArrayList<>();
        try {
            JSONArray array = json.optJSONArray(SESSION_TRACKING_BLACK_LIST_KEY);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    sessionTrackingBlackList.add(array.getString(i));
                }
            }
        } catch (Exception e) {
        }

        // default messages
        try {
            // The constant is parsed anew on every call. A parse failure is logged and leaves
            // rewardMessages at its previous value, which is null on a first read;
            // pickNotificationMessage handles a null pool by falling back to the title.
            JSONObject messages = new JSONObject(REWARD_MESSAGES_JSON);
            Iterator<String> iter = messages.keys();
            // The map is sized to the number of top-level ids, six for this constant.
            rewardMessages = new HashMap<>(messages.length());
            while (iter.hasNext()) {
                // This local id shadows the config's id field inside the loop only; the field set
                // from ID_KEY is unaffected.
                String id = iter.next();
                // Utils.convertToStringMap turns one {"en":...,"zh":...} object into the
                // language-to-text map that pickNotificationMessage looks up.
                rewardMessages.put(id, Utils.convertToStringMap(messages.getJSONObject(id)));
            }
        } catch (Exception e) {
            // The log text says custom messages, but this block only handles the reward constant
            // above.
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }

        try {
            // Same conversion for the four coin texts. Their {0} placeholders stay as literal text
            // in the map.
            JSONObject messages = new JSONObject(COIN_MESSAGES_JSON);
            Iterator<String> iter = messages.keys();
            coinMessages = new HashMap<>(messages.length());
            while (iter.hasNext()) {
                String id = iter.next();
                coinMessages.put(id, Utils.convertToStringMap(messages.getJSONObject(id)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }

        try {
            // Three gold-bar texts, converted the same way into goldBarMessages.
            JSONObject messages = new JSONObject(GOLD_BAR_MESSAGES_JSON);
            Iterator<String> iter = messages.keys();
            goldBarMessages = new HashMap<>(messages.length());
            while (iter.hasNext()) {
                String id = iter.next();
                goldBarMessages.put(id, Utils.convertToStringMap(messages.getJSONObject(id)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }

        try {
            // Six texts for the package-specific no-reward pool, stored in angelaComeBackMessages.
            JSONObject messages = new JSONObject(COME_BACK_PLAY_MESSAGES_JSON);
            Iterator<String> iter = messages.keys();
            angelaComeBackMessages = new HashMap<>(messages.length());
            while (iter.hasNext()) {
                String id = iter.next();
                angelaComeBackMessages.put(id, Utils.convertToStringMap(messages.getJSONObject(id)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }

        try {
            // Four texts for the general no-reward pool. Unlike the blocks above, a failure here
            // is swallowed without logging.
            JSONObject messages = new JSONObject(COME_BACK_MESSAGES_JSON);
            Iterator<String> iter = messages.keys();
            comeBackMessages = new HashMap<>(messages.length());
            while (iter.hasNext()) {
                String id = iter.next();
                comeBackMessages.put(id, Utils.convertToStringMap(messages.getJSONObject(id)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Serializes the configuration to a JSON string in the layout readFromJson accepts, stamped
     * with CURRENT_VERSION. It writes both advertiser maps, both session tracking lists and every
     * scalar field. It does not write the checked flags, customMessages or the built-in message
     * pools, so a reload rebuilds the pools and loses custom messages.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // Writing version 3 ensures a reload takes the version-2 branch and reads enabled
            // back.
            json.put(VERSION_KEY, CURRENT_VERSION);
            json.put(ENABLED_KEY, enabled);
            json.put(TIMEOUT_KEY, timeout);
            json.put(ID_KEY, id);
            json.put(START_URI_KEY, startUri);
            // A null map, as on an instance never read, becomes an empty array, so the output
            // still has the key that readFromJson looks for.
            JSONArray arrayAdvertisers = new JSONArray();
            if(advertisers != null) {
                // Hashtable iteration order is unspecified, so the array order can differ from the
                // input. readFromJson keys entries by appId, so the order does not matter on
                // reload.
                for (RewardedAppConfig advertiser : advertisers.values()) {
                    arrayAdvertisers.put(advertiser.toJson());
                }
            }
            JSONArray arrayOtherAdvertisers = new JSONArray();
            if(otherAdvertisers != null) {
                for (RewardedAppConfig advertiser : otherAdvertisers.values()) {
                    arrayOtherAdvertisers.put(advertiser.toJson());
                }
            }
            // Both arrays are always written, even when empty. A reload then produces empty
            // Hashtables rather than the read-only empty maps left by a failed parse.
            json.put(ADVERTISERS_KEY, arrayAdvertisers);
            json.put(OTHER_ADVERTISERS_KEY, arrayOtherAdvertisers);
            json.put(NOTIFICATIONS_ENABLED_KEY, notificationsEnabled);
            json.put(SHORT_TITLE_KEY, shortTitle);
            json.put(TITLE_KEY, title);
            json.put(TEXT_KEY, text);
            json.put(SOUND_KEY, sound);
            json.put(ICON_KEY, icon);
            json.put(SMALL_ICON_KEY, smallIcon);
            json.put(COLOR_KEY, color);
            json.put(NOTIFICATION_TIMEOUT_KEY, notificationTimeout);
            json.put(ENABLE_TRACKING_KEY, enableTracking);
            json.put(API_KEY_KEY, apiKey);
            json.put(ADVERTISING_ID_KEY, advertisingId);
            json.put(USER_AGENT_KEY, userAgent);
            json.put(TEST_VENDOR_ID_KEY, testVendorId);
            json.put(TASKS_ENABLED_KEY, tasksEnabled);
            json.put(SESSION_EVENT_ENABLED_KEY, sessionEventEnabled);
            json.put(CLIENT_SERVICE_EVENT_GROUP_ENABLED_KEY, clientServiceEventGroupEnabled);
            json.put(PLATFORM_KEY, platform);
            json.put(PROXY_ENABLED_KEY, proxyEnabled);
            json.put(SESSION_TRACKING_KEY, sessionTracking);
            json.put(SESSION_TRACKING_REFRESH_KEY, sessionTrackingRefresh);
            json.put(REWARDING_FAILED_RETRY_INTERVAL_KEY, rewardingFailedEventRetryInterval);
            json.put(STORE_ID_KEY, storeId);
            json.put(EXCHANGE_RATE_KEY, exchangeRate);
            // A null list, possible only after a setter passed null, is written as an empty array.
            JSONArray arraySessionTrackingApps = new JSONArray();
            if (sessionTrackingApps != null) {
                for (String app : sessionTrackingApps) {
                    arraySessionTrackingApps.put(app);
                }
            }
            // The apps list and sessionTrackingMin come after the scalar fields; JSONObject output
            // does not depend on put order for reading back.
            json.put(SESSION_TRACKING_APPS_KEY, arraySessionTrackingApps);
            json.put(SESSION_TRACKING_MIN_KEY, sessionTrackingMin);

            JSONArray arraySessionTrackingBlackList = new JSONArray();
            if (sessionTrackingBlackList != null) {
                for (String packageName : sessionTrackingBlackList) {
                    arraySessionTrackingBlackList.put(packageName);
                }
            }
            // The blacklist is always written as an array, so readFromJson's optJSONArray finds an
            // array on reload.
            json.put(SESSION_TRACKING_BLACK_LIST_KEY, arraySessionTrackingBlackList);

        } catch (JSONException e) {
            // A JSONException is turned into an unchecked InternalError, so callers deal with no
            // checked exception from this method.
            throw new InternalError("Got impossible JSONException");
        }
        // Returns the compact string form from JSONObject.toString().
        return json.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStartUri(String startUri) {
        this.startUri = startUri;
    }

    /**
     * Stores the caller's map reference as is, so later changes to that map show up in this
     * config. Null is accepted because toJsonString skips a null map.
     */
    public void setAdvertisers(Map<String,RewardedAppConfig> advertisers) {
        this.advertisers = advertisers;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getId() {
        return id;
    }

    public String getStartUri() {
        return startUri;
    }

    /**
     * Returns the live map, not a copy. After a failed parse it is the read-only empty map.
     */
    public Map<String, RewardedAppConfig> getAdvertisers() {
        return advertisers;
    }

    public Map<String, RewardedAppConfig> getOtherAdvertisers() {
        return otherAdvertisers;
    }

    public void setOtherAdvertisers(Map<String, RewardedAppConfig> otherAdvertisers) {
        this.otherAdvertisers = otherAdvertisers;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getNotificationTimeout() {
        return notificationTimeout;
    }

    public void setNotificationTimeout(int notificationTimeout) {
        this.notificationTimeout = notificationTimeout;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

    public void setEnableTracking(boolean enableTracking) {
        this.enableTracking = enableTracking;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getTestVendorId() {
        return testVendorId;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public boolean isTasksEnabled() {
        return tasksEnabled;
    }

    public void setTasksEnabled(boolean tasksEnabled) {
        this.tasksEnabled = tasksEnabled;
    }

    public boolean isSessionEventEnabled() {
        return sessionEventEnabled;
    }

    public void setSessionEventEnabled(boolean sessionEventEnabled) {
        this.sessionEventEnabled = sessionEventEnabled;
    }

    public boolean isClientServiceEventGroupEnabled() {
        return clientServiceEventGroupEnabled;
    }

    public void setClientServiceEventGroupEnabled(boolean clientServiceEventGroupEnabled) {
        this.clientServiceEventGroupEnabled = clientServiceEventGroupEnabled;
    }

    public long getRewardingFailedEventRetryInterval() {
        return rewardingFailedEventRetryInterval;
    }

    public void setRewardingFailedEventRetryInterval(long rewardingFailedEventRetryInterval) {
        this.rewardingFailedEventRetryInterval = rewardingFailedEventRetryInterval;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public boolean isSessionTracking() {
        return sessionTracking;
    }

    public void setSessionTracking(boolean sessionTracking) {
        this.sessionTracking = sessionTracking;
    }

    /**
     * Returns the internal list itself. Changes made by the caller are written by the next
     * toJsonString.
     */
    public List<String> getSessionTrackingApps() {
        return sessionTrackingApps;
    }

    public void setSessionTrackingApps(List<String> sessionTrackingApps) {
        this.sessionTrackingApps = sessionTrackingApps;
    }

    public long getSessionTrackingRefresh() {
        return sessionTrackingRefresh;
    }

    public void setSessionTrackingRefresh(long sessionTrackingRefresh) {
        this.sessionTrackingRefresh = sessionTrackingRefresh;
    }

    public List<String> getSessionTrackingBlackList() {
        return sessionTrackingBlackList;
    }

    public void setSessionTrackingBlackList(List<String> sessionTrackingBlackList) {
        this.sessionTrackingBlackList = sessionTrackingBlackList;
    }

    public long getSessionTrackingMin() {
        return sessionTrackingMin;
    }

    public void setSessionTrackingMin(long sessionTrackingMin) {
        this.sessionTrackingMin = sessionTrackingMin;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * pickNotificationMessage draws ids notification1 through notificationN, where N is this map's
     * size. Entries keyed any other way are never chosen and lead to the title fallback.
     */
    public void setCustomMessages(Map<String, Map<String, String>> customMessages) {
        this.customMessages = customMessages;
    }

    /**
     * Returns one notification text chosen at random. Two parallel if-chains pick the pool and
     * max, the number of ids to draw from, and must stay in the same order. No triggerReward means
     * a come-back pool; withReward means custom, gold-bar or coin texts; triggerReward without
     * withReward means rewardMessages with six ids. The text is looked up by device language, then
     * English, then the configured title, then the empty string.
     */
    public String pickNotificationMessage(boolean triggerReward, String rewardPackageName, boolean withReward) {
        // Six is kept when triggerReward is true and withReward is false, matching the six ids in
        // rewardMessages.
        int max = 6;
        // Without a triggered reward, withReward is ignored and only the package name decides the
        // count.
        if (!triggerReward) {
            if ("com.outfit7.mytalkingangelafree".equals(rewardPackageName)) {
                max = 6;
            } else {
                max = 4;
            }
        } else if (withReward && (customMessages != null && !customMessages.isEmpty())) {
            // For example, with three custom entries msgNo falls in 1..3.
            max = customMessages.size();
        } else if (withReward && "com.outfit7.talkingtomgoldrun".equals(rewardPackageName)) {
            max = 3;
        } else if (withReward) {
            max = 4;
        }
        // random number between 1 and max calculation
        int msgNo = (int) (1 + Math.random() * max);
        // select pool of messages
        Map<String, Map<String, String>> messages = rewardMessages;
        // The pool conditions repeat the max conditions in the same order. For example,
        // triggerReward false with another package gives max 4 and comeBackMessages. A
        // Math.random() of 0.9 then gives msgNo = (int)(1 + 3.6) = 4, which selects notification4.
        if (!triggerReward) {
            if ("com.outfit7.mytalkingangelafree".equals(rewardPackageName)) {
                messages = angelaComeBackMessages;
            } else {
                messages = comeBackMessages;
            }
        } else if (withReward && (customMessages != null && !customMessages.isEmpty())) {
            messages = customMessages;
        } else if (withReward && "com.outfit7.talkingtomgoldrun".equals(rewardPackageName)) {
            messages = goldBarMessages;
        } else if (withReward) {
            messages = coinMessages;
        }

        // A null pool, left by a failed parse, or a missing id, such as a custom map not keyed
        // notificationN, goes straight to the title fallback.
        if (messages != null && messages.containsKey("notification"+msgNo)) {
            Map<String, String> notif = messages.get("notification"+msgNo);
            // Compares against Locale.getLanguage(), which has no region part: a device set to
            // de_AT matches "de". A language not among the twelve falls through to English.
            if (notif.containsKey(Locale.getDefault().getLanguage())) {
                // device language
                return notif.get(Locale.getDefault().getLanguage());
            }
            // Every built-in entry has "en", so this check fails only for a custom message that
            // lacks English.
            if (notif.containsKey("en")){
                // english
                return notif.get("en");
            }
        }

        // fall back to the configured title
        if (Utils.hasText(title)) {
            // Reached when no pool text was found. title comes from readFromJson's optional title
            // key, which falls back to the empty string.
            return title;
        }

        // Returns the empty string rather than null, so callers can use the result without a null
        // check.
        return "";
    }

    /**
     * Class which represents rewarding configuration parameters for one application
     * (advertiser) that can be installed to get reward.
     */
    public static class RewardedAppConfig {
        
        /**
         * Keys of one advertiser object. The four svcReward keys are required by readFromJson and
         * always written by toJson.
         */
        private static final String APP_ID_KEY = "appId";
        private static final String MAX_VALUE_KEY = "svcRewardMaxValue";
        private static final String MIN_VALUE_KEY = "svcRewardMinValue";
        private static final String MAX_TIME_KEY = "svcRewardMaxTime";
        private static final String MIN_TIME_KEY = "svcRewardMinTime";
        private static final String INSTALLED_KEY = "installed";
        private static final String GIVE_REWARD_KEY = "giveReward";
        private static final String HIDDEN_KEY = "hidden";

        private String appId;
        private int maxRewardValue;
        private int minRewardValue;
        private int maxRewardTime;
        private int minRewardTime;
        private boolean installed;
        private boolean giveReward;
        private boolean hidden;
        /**
         * checked is runtime-only state. It is neither read from nor written to JSON, and both
         * readFromJson and the full constructor reset it to false.
         */
        private boolean checked;

        /**
         * Leaves appId null and the numbers zero until readFromJson runs; ServiceConfig calls
         * readFromJson right after constructing one.
         */
        public RewardedAppConfig() {
        }

        /**
         * Sets every persisted field and clears checked, giving the same state readFromJson would
         * produce from matching JSON.
         */
        public RewardedAppConfig(String appId, int maxRewardValue, int minRewardValue, int maxRewardTime, int minRewardTime, boolean installed, boolean giveReward, boolean hidden) {
            this.appId = appId;
            this.maxRewardValue = maxRewardValue;
            this.minRewardValue = minRewardValue;
            this.maxRewardTime = maxRewardTime;
            this.minRewardTime = minRewardTime;
            this.installed = installed;
            this.giveReward = giveReward;
            this.hidden = hidden;
            this.checked = false;
        }

        /**
         * The app id and the four int keys are required and throw JSONException when missing.
         * ServiceConfig catches that and empties its whole advertiser map.
         */
        public void readFromJson(JSONObject json) throws JSONException {
            appId = json.getString(APP_ID_KEY);
            maxRewardValue = json.getInt(MAX_VALUE_KEY);
            minRewardValue = json.getInt(MIN_VALUE_KEY);
            maxRewardTime = json.getInt(MAX_TIME_KEY);
            minRewardTime = json.getInt(MIN_TIME_KEY);
            installed = json.optBoolean(INSTALLED_KEY, false);
            // giveReward defaults to true when the key is absent, while installed and hidden
            // default to false.
            giveReward = json.optBoolean(GIVE_REWARD_KEY, true);
            hidden = json.optBoolean(HIDDEN_KEY, false);
            // Reading again resets checked even if it was set before, so a re-read config starts
            // every entry unchecked.
            checked = false;
        }

        /**
         * Writes the same eight keys readFromJson reads, so toJson followed by readFromJson gives
         * an equal config, except for checked, which comes back false.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(APP_ID_KEY, appId);
                json.put(MAX_VALUE_KEY, maxRewardValue);
                json.put(MIN_VALUE_KEY, minRewardValue);
                json.put(MAX_TIME_KEY, maxRewardTime);
                json.put(MIN_TIME_KEY, minRewardTime);
                json.put(INSTALLED_KEY, installed);
                json.put(GIVE_REWARD_KEY, giveReward);
                json.put(HIDDEN_KEY, hidden);
            } catch (JSONException e) {
                // Wraps the checked JSONException in InternalError, the same way
                // ServiceConfig.toJsonString does.
                throw new InternalError("Got impossible JSONException");
            }
            return json;
        }

        public String getAppId() {
            return appId;
        }

        public int getMaxRewardValue() {
            return maxRewardValue;
        }

        public int getMinRewardValue() {
            return minRewardValue;
        }

        public int getMaxRewardTime() {
            return maxRewardTime;
        }

        public int getMinRewardTime() {
            return minRewardTime;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isGiveReward() {
            return giveReward;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Kept in memory only. toJsonString does not save it, so after a reload every entry starts
         * unchecked.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

}
