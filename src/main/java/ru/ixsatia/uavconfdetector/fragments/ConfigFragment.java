/*
 * Binds a preference screen both to app-side settings and to device configuration messages:
 * incoming config messages are mirrored into preferences, and user edits are turned back into
 * messages. Keys of the form "ClassName_fieldName" map to one field of the cached message with
 * that simple class name. A change goes to customChangeReactions when its key is listed there;
 * otherwise sendPrefByKey writes the field by reflection and sends the whole message in a
 * transaction. Messages arrive through accept, which caches them in configs and posts setByConfig
 * to the main looper. A CONFIG message also fixes the protocol, which controls which preferences
 * and dynamic groups are visible and which read requests go out.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.utils.DynMsgPreferencer;
import ru.ixsatia.uavconfdetector.utils.DynPreferencer;
import ru.ixsatia.uavconfdetector.utils.EwConfigurer;
import ru.ixsatia.uavconfdetector.utils.MacStringUtils;
import ru.ixsatia.uavconfdetector.utils.TimePreference;
import ru.ixsatia.uavconfdetector.views.SpectrumLegenderViewModel;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigTTMsg;
import ru.ixsatia.uavconfdetpojo.msg.Defaults;
import ru.ixsatia.uavconfdetpojo.msg.EpochMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEpochMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEwHardwareMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.PultStateMsg;

/**
 * Фрагмент настроек приложения и детектора
 * */
public class ConfigFragment extends PreferenceFragmentCompat implements Consumer<Msg> {

	//todo сделать отдельный класс для подключения настроек прибора, не зависящий от фрагмента

	private static final String TAG = "UAV24";

	/**
	 * Obtained from the activity-scoped ViewModelProvider in onCreate, so the legend reactions
	 * that use it rely on onCreate having run.
	 */
	private SpectrumLegenderViewModel spectrumLegenderViewModel;

	/**
	 * Protocol taken from the last CONFIG message; null until one arrives, and reset to null in
	 * onCreateView so the next CONFIG redoes the whole visibility pass even when the protocol is
	 * unchanged.
	 */
	Proto curProto = null;

	/**
	 * Pairs a DynPreferencer subclass, built in initDynPrefs through its Context constructor, with
	 * an optional listener; a null listener gives a DynMsgPreferencer the default listener that
	 * sends its messages to the device.
	 */
	protected static class DynPrefGenerator{
		public Class<? extends DynPreferencer> dynPreferencerClass;
		public Consumer<Object> listener;

		public DynPrefGenerator(Class<? extends DynPreferencer> dynPreferencerClass,
								Consumer<Object> listener) {
			this.dynPreferencerClass = dynPreferencerClass;
			this.listener = listener;
		}
	}

	/**
	 * Seeded in the constructor with defaults, filled lazily in updateAccessibleByCurrentProto and
	 * replaced by accept; sendPrefByKey edits the stored object in place before sending it, so the
	 * cached message is also the outgoing one.
	 */
	Map<String, Msg> configs = new HashMap<>();	//сохраняем все принятые конфиги. Ключи значений имена классов.

	/**
	 * Fields of these classes are set to null on the cached message before each send in
	 * sendPrefByKey; they are resolved to Field objects once, in the constructor, and kept in
	 * nullableFields under the simple class name.
	 */
	Map<Class<? extends Msg>, List<String>> nullableFieldNames = Map.of(
			ConfigMsg.class, List.of("bootVers", "fwVers", "hwVers", "md5Serial")
	);
	Map<String, List<Field>> nullableFields = new HashMap<>();
	Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Keys listed here bypass the generic sendPrefByKey path. A reaction that throws makes the
	 * change listener in initPref return false, so the preference keeps its old value; a normal
	 * return accepts the new value.
	 */
	Map<String, Consumer<Object>> customChangeReactions = Map.ofEntries(
			entry("cfgSndInApp", (value) -> forMainActivity( (act) -> act.setSoundInApk((Boolean)value)) ),
			entry("cfgVoiceInApp", (value) -> forMainActivity((act) -> act.getVoicer().setMute(!(Boolean)value)) ),
			entry("cfgVoiceDbLvl", (value) -> forMainActivity((act) -> act.getVoicer().setLimitLevel(Float.parseFloat(value.toString()))) ),
			entry("cfgBtMac", (value) -> {
				String fixedValue = value.toString();
				// An invalid address is shown in a toast and thrown, so the change is rejected and
				// nothing is saved.
				if(!MacStringUtils.isCorrectMac( fixedValue )){
					fixedValue = getStringRes(R.string.bad_mac_address_cln_ps, fixedValue);
					MainActivity.toast(fixedValue);
					throw new IllegalArgumentException(fixedValue);
				}
				savePref("cfgBtMac", value.toString());
			} ),
			entry("cfgInterfaceType", (value) -> {
				// Saved first so that updateConnectIconByPrefs reads the new interface type; the
				// activity is then disconnected with maskReconnect set.
				savePref("cfgInterfaceType", value.toString());
				if( getActivity() instanceof MainActivity mainActivity){
					mainActivity.updateConnectIconByPrefs();
					mainActivity.maskReconnect = true;
					mainActivity.deviceDisconnected();
				}
			} ),
			entry("cfgScanLog", (Object value) -> {
				// A non-Boolean value returns without error, so the change is accepted but logging
				// is left as it was.
				if(!(value instanceof Boolean)) return;
				Boolean record = (Boolean) value;

				if( getActivity() instanceof MainActivity mainActivity){
					try {
						mainActivity.getScanResultLogger().getScanLog().setLogging(record);
					} catch (IOException ex) {
						MainActivity.toast(getStringRes(R.string.error_write_log));
					}
				}
			}),
			entry("cfgReconnect", (value) -> {} ),
			entry("cfgLegenderType", (Object value) -> {
				savePref("cfgLegenderType", value.toString());
				spectrumLegenderViewModel.updateFromPrefs();
				//todo generate toast?
			}),
			entry("cfgLegendsMaxCount", (Object value) -> {
				try {
					// Parsing and reformatting normalizes the stored string, e.g. "007" is saved
					// as "7"; a non-number throws and rejects the change.
					savePref("cfgLegendsMaxCount", Integer.toString(Integer.parseInt(value.toString())));
					spectrumLegenderViewModel.updateFromPrefs();
				}catch(NumberFormatException ex){
					//todo generate toast?
					throw ex;
				}
			}),
			entry("ConfigMsg_indSnd", (Object value) -> {
				// When the cached ConfigMsg's protocol supports CONFIG_TT, the same value is also
				// sent as ConfigTTMsg_snd and both sends must succeed; otherwise only the first
				// must succeed.
				boolean res = sendPrefByKey("ConfigMsg_indSnd", value);
				if(configs.containsKey(ConfigMsg.class.getSimpleName())
						&& Proto.byConfig((ConfigMsg)configs.get(ConfigMsg.class.getSimpleName())).supported( MsgType.CONFIG_TT ) ){
					// Для приборов с управлением пультом звук дополнительно передается в конфиг пульта.
					boolean res2 = sendPrefByKey("ConfigTTMsg_snd", value);
					if(!(res&res2)){
						throw new RuntimeException("fail to send indSnd");
					}
				}else{
					if(!res){
						throw new RuntimeException("fail to send indSnd");
					}
				}
			}),
			entry("writeAiMode", (Object value) -> ((MainActivity)getActivity()).setAiModeRecord((boolean)value) ),
			entry("writeIo", (Object value) -> ((MainActivity)getActivity()).setIoRecord((boolean)value) ),
			entry("EpochMsg_zone", (Object value) -> {
				// The chosen zone is parsed as a whole number and sent together with the current
				// time by sendEpoch.
				int utcZone = Integer.parseInt(value.toString());
				sendEpoch(utcZone);
			}  )
	);

	/**
	 * These values come from MainActivity, not from any device message; setByConfig reapplies them
	 * after each applied message and uses false while the fragment is detached.
	 */
	Map<String, Supplier<Object>> customValues = Map.of(
			"writeAiMode", () -> {
				MainActivity ma = (MainActivity) getActivity();
				if( ma == null ){
					return false;
				}
				return ma.isAiModeRecord();
			},
			"writeIo", () -> {
				MainActivity ma = (MainActivity) getActivity();
				if( ma == null ){
					return false;
				}
				return ma.isIoRecord();
			}
	);	// выставляемые вручную значения по ключу из настроек

	/**
	 * Per-key visibility rules, evaluated with the current protocol in
	 * updateAccessibleByCurrentProto and again in onResume; a false result hides the preference
	 * and skips the protocol check for it.
	 */
	Map<String, Function<Proto, Boolean>> customVisible = Map.of(
			"cfgToBluetooth", (proto) -> {
				// Shown only while the connection uses a non-Bluetooth interface and the device
				// protocol supports BLUETOOTH_MAC.
				if( getActivity() instanceof MainActivity mainActivity
						&& !mainActivity.isBluetoothInterface()
						&& proto.supported( MsgType.BLUETOOTH_MAC ) ){
					return true;
				}
				return false;
			}
	);	// функции для переключения видимости поднастроек

	/**
	 * A single generator with no listener, so EwConfigurer gets the default listener if it is a
	 * DynMsgPreferencer.
	 */
	List<ConfigFragment.DynPrefGenerator> dynPrefSettings = List.of(
			new ConfigFragment.DynPrefGenerator(EwConfigurer.class, null)
	);

	List<DynPreferencer> dynPreferencers = new ArrayList<>();

	/**
	 * Click handlers by key; initPref reports the click as handled only for keys listed here.
	 */
	Map<String, Consumer<Preference>> customClickReactions = Map.of(
			"test", (pref) -> {
				Log.d(TAG, "test clicked");
				MainActivity ma = (MainActivity) getActivity();
				// Two read requests, for EW configuration and for EW hardware, whose response
				// handlers do nothing.
				ma.doTransaction( new GetConfigEwMsg(), false, Map.of( MsgType.CONFIG_EW, (msg) -> {} ), 2000, false );
				ma.doTransaction( new GetEwHardwareMsg(), false, Map.of( MsgType.EW_HARDWARE, (msg) -> {} ), 2000, false );
			},
			"EpochMsg_epoch", (pref) -> sendEpoch(TimeZone.getDefault().getRawOffset()/ 1000 / 60 / 60),
			"cfgToBluetooth", (pref) -> {
				// The switch to Bluetooth runs on the UI thread; nothing happens if the host is
				// not a MainActivity.
				if( getActivity() instanceof MainActivity mainActivity) {
					mainActivity.runOnUiThread(
							() -> mainActivity.usbToBluetooth(null)
					);
				}
			}
	);

	public ConfigFragment() {
		// начальные конфиги - значения по умолчанию для последнего протокола
		Proto[] protos = Proto.values();
		// Defaults come from the last Proto constant, so until a CONFIG arrives the cached
		// messages describe the newest protocol.
		for (Msg msg : Defaults.getDefaultsMsg(protos[protos.length - 1])) {
			configs.put(msg.getClass().getSimpleName(), msg);
		}
		// поля, обнуляемые перед отправкой конфига
		nullableFieldNames.forEach((cls, fieldNames) -> {
			String clsName = cls.getSimpleName();
			if (!nullableFields.containsKey(clsName)) {
				nullableFields.put(clsName, new ArrayList<>());
			}
			List<Field> fields = nullableFields.get(clsName);
			fieldNames.forEach(fieldName -> {
				try {
					// A name that does not resolve is only logged, so the field list can be
					// shorter than the list of names.
					fields.add(cls.getDeclaredField(fieldName));
				} catch (NoSuchFieldException e) {
					Log.d(TAG, "ConfigFragment: cant find nulable field", e);
				}
			});
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//создаем ViewModel
		spectrumLegenderViewModel = new ViewModelProvider(requireActivity())
				.get(SpectrumLegenderViewModel.class);

		// Preferences are loaded from XML here, and onCreatePreferences is left empty; initPref
		// then installs listeners on every leaf preference, but groups get none.
		addPreferencesFromResource(R.xml.config_prefs);
		processPrefs(getPreferenceScreen(), (pref) -> initPref(pref));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		curProto = null;	//перечитываются все даже готовые конфиги
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(view != null && view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup) view;
			// Only the first child of the root view gets the background.
			vg.getChildAt(0).setBackgroundResource( R.drawable.back_for_config_fragment );
		}
		MainActivity activity = (MainActivity) getActivity();
		if(activity == null){
			Log.w(TAG, "onCreateView ConfigFrame: mainActivity is null");
		}else{
			// Asks the device for its config; when the CONFIG reply is passed to accept, it sets
			// curProto and visibility.
			activity.sendMsg(new GetConfigMsg());
		}
		// Dynamic groups are built again on each view creation; the list of instances is cleared
		// first.
		initDynPrefs();
		return view;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
	@Override
	public void onResume() {
		super.onResume();
		// Only the customVisible rules are reapplied here, because they depend on activity state,
		// such as the interface type, that can change while the protocol stays the same.
		if(curProto != null){
			processPrefs(getPreferenceScreen(), (pref -> {
				Optional.ofNullable( customVisible.get( pref.getKey() ) )
					.ifPresent( (func) -> pref.setVisible(func.apply(curProto)) );
			}) );
		}
	}

	private void initDynPrefs(){
		dynPreferencers.clear();
		for(ConfigFragment.DynPrefGenerator generator : dynPrefSettings){
			try {
				// Needs a public constructor taking a Context; any exception here, including one
				// from addPreference, is logged and that generator is skipped.
				DynPreferencer dynPreferencer = generator.dynPreferencerClass.getConstructor(Context.class).newInstance( getContext() );
				if(generator.listener != null){
					dynPreferencer.addListener( generator.listener );
				}else{
					if( dynPreferencer instanceof DynMsgPreferencer dynMsgPreferencer ) {
						dynMsgPreferencer.addListener(
								(msgConst) ->
								{
									MainActivity ma = (MainActivity) getActivity();
									if (ma != null) {
										// The default listener sends the message and waits for an
										// OK reply, then re-sends all of this preferencer's
										// request messages so the group reloads the device state.
										ma.doTransactionWithOkResp(msgConst);
									}
									updateMsgPreference(dynMsgPreferencer.getClass().getSimpleName(), ((DynMsgPreferencer) dynPreferencer).getRequestMessages());
								}
						);
					}
				}
				dynPreferencers.add(dynPreferencer);
				PreferenceScreen scr = getPreferenceScreen();

				scr.addPreference(dynPreferencer.getRootPreference());
			} catch (Exception e) {
				Log.e(TAG, "Error creating dynPref \""+generator.dynPreferencerClass.getSimpleName()+"\": " + e.getMessage());
			}
		}
	}

	/**
	 * Depth-first walk that calls func only on leaves; groups are entered but never passed to
	 * func.
	 */
	private void processPrefs(PreferenceGroup grpRoot, Consumer<Preference> func){
		int cnt = grpRoot.getPreferenceCount();
		for(int i = 0; i < cnt; i++){
			Preference pref = grpRoot.getPreference(i);
			if(pref instanceof PreferenceGroup){
				processPrefs((PreferenceGroup)pref, func);
			}else{
				func.accept(pref);
			}
		}
	}

	private void initPref(Preference pref) {
		pref.setOnPreferenceClickListener(
			(prefence) -> {
				Consumer<Preference> func = customClickReactions.get(prefence.getKey());
				if(func != null){
					func.accept(prefence);
					return true;
				}
				return false;
			}
		);

		pref.setOnPreferenceChangeListener(
				(prefence, newValue) -> {
					// A key listed in customChangeReactions takes priority; any other key is
					// treated as "ClassName_fieldName" and sent to the device, and the send result
					// decides whether the UI keeps the change.
					Consumer<Object> func = customChangeReactions.get(prefence.getKey());
					if(func != null){
						try {
							func.accept(newValue);
						}catch(Exception e){
							return false;
						}
						return true;
					}else{
						return sendPrefByKey(prefence.getKey(), newValue);
					}
				}
		);
	}

	/**
	 * Example: key "ConfigMsg_indSnd" selects configs entry "ConfigMsg" and its declared field
	 * indSnd. A key without exactly one underscore, an uncached class or a field not declared on
	 * the message's own class returns false before anything changes.
	 */
	private boolean sendPrefByKey(String key, Object value){
		String[] names = key.split("_");
		if(names.length != 2){
			Log.w(TAG, "not splitted config key: " + key);
			return false;
		}
		String className = names[0];
		String fieldName = names[1];
		Msg msg = configs.get(className);
		if(msg == null){
			Log.w(TAG, "not find class for cfg key: " + key );
			return false;
		}

		Field field;
		try{
			field = msg.getClass().getDeclaredField(fieldName);
		}catch(Exception e){
			Log.w(TAG, "cant get field for cfg key: " + key, e);
			return false;
		}
		// The field is written into the cached message before the activity check and the send, and
		// is not reverted if either fails.
		setCfgField(field, msg, value);
		MainActivity ma = (MainActivity) getActivity();
		if(ma == null){
			return false;
		}
		// The listed fields, such as ConfigMsg's version fields, are set to null on the cached
		// object just before it is sent.
		if( nullableFields.containsKey( className ) ){
			nullableFields.get(className).forEach(
					(nullableField) -> {
						try {
							nullableField.setAccessible(true);
							nullableField.set(msg, null);
						}catch(IllegalAccessException e){
							Log.d(TAG, "Nullabling error", e);
						}
					}
			);
		}
		// setOk is read as soon as doTransaction returns, so the method returns true only if the
		// OK handler has run by then; a FAIL reply or no reply leaves it false.
		AtomicBoolean setOk = new AtomicBoolean(false);
		ma.doTransaction(msg, false, Map.of(
				MsgType.OK, (okMsg) -> {
					// After OK, the message type's request message, if it has one, asks the device
					// to send its state again so the preferences refresh from the reply.
					Msg reqMsg = msg.getType().getRequestMsg();
					if(reqMsg != null){
						ma.sendMsg(reqMsg); // попросим заново передать данные, чтобы переустановить настройки
					}
					setOk.set(true);
				},
				MsgType.FAIL, (failMsg) -> {
					MainActivity.toast(getStringRes(R.string.err_cln_ps, ((FailMsg)failMsg).getFailMsg()) );	//todo сделать transactionListener с поясняющим текстом ошибки
					Log.d(TAG, "Fail request: \n" + gson.toJson(msg));
					setOk.set(false);
				}
		));
		if(setOk.get()){
			// Passes the sent message back into MainActivity's own message handling.
			ma.accept(msg);	// для оновления интерфейса принудительно генерируем соответсвующее событие
		}
		return setOk.get();

	}

	//принимаем пришедшие настройки и устанавливаем их, если есть соответсвующие настройки
	private void setByConfig(Msg msg){
		// All work is posted to the main looper, whatever thread called, and reads configs only
		// when the posted task runs.
		new Handler( Looper.getMainLooper() ).post( () -> {
			String msgName = msg.getClass().getSimpleName();
			Msg registeredMsg = configs.get(msgName);
			if (registeredMsg == null) {
				return;
			}
			Field[] cfgFields = msg.getClass().getDeclaredFields();
			for (Field f : cfgFields) {
				f.setAccessible(true);
				// Each declared field is looked up by key "ClassName_fieldName"; fields without a
				// matching preference are skipped, and a null field value leaves its preference
				// unchanged through setPreferenceValue.
				Preference pref = findPreference(msgName + "_" + f.getName());
				if (pref == null) {
					continue;
				}
				try {
					Object msgField = f.get(msg);
					setPreferenceValue(pref, msgField);
				} catch (IllegalAccessException e) {
					Log.e(TAG, "error get field: " + msgName + "." + f.getName(), e);
				}
			}

			//ищем прямой маппинг настроек для присланого пакета
			for(Preference pref : matchPreference( msgName+"_ALL_.*", getPreferenceScreen() ) ){
				try {
					pref.getClass().getDeclaredMethod("setValue", msg.getClass()).invoke(pref, msg);
				} catch (NoSuchMethodException e) {
					Log.w(TAG, "Not found method setValue(" + msg.getClass().getSimpleName()+") for preference: \""+pref.getKey()+"\"");
				} catch (InvocationTargetException | IllegalAccessException e) {
					Log.w(TAG, "Error invoke method setValue(" + msg.getClass().getSimpleName()+") for preference: \""+pref.getKey()+"\": " + e.getMessage(), e);
				}
			}

			//настройки с ручным выставлением значений
			customValues.forEach(
					(k , v) -> {
						Preference pref = findPreference(k);
						if(pref == null) return;
						setPreferenceValue( pref, v.get() );
					}
			);
		} );
	}
	/**
	 * Unlike processPrefs, this also returns groups whose key matches, and it still searches
	 * inside them.
	 */
	private static List<Preference> matchPreference(String keyRegex, PreferenceGroup grpRoot){
		ArrayList<Preference> res = new ArrayList<>();
		int cnt = grpRoot.getPreferenceCount();
		for(int i = 0; i < cnt; i++){
			Preference pref = grpRoot.getPreference(i);
			String key = pref.getKey();
			if( key != null && key.matches(keyRegex) ){
				res.add(pref);
			}
			if(pref instanceof PreferenceGroup){
				res.addAll( matchPreference(keyRegex, (PreferenceGroup) pref) );
			}
		}
		return res;
	}

	private void setPreferenceValue(Preference pref, Object newValue){
		// Null values are ignored, so a field that is null never clears a preference.
		if(pref == null || newValue == null){
			return;
		}
		FragmentActivity activity = getActivity();
		if(activity == null){
			Log.w(TAG, "setPreferenceValue with activity == null");
			return;
		}
		// Each branch checks that the value fits the widget type, then posts the update to the UI
		// thread; preferences of any other type are left unchanged.
		if(pref instanceof TwoStatePreference){
			if( !Boolean.class.isAssignableFrom( newValue.getClass() ) ){
				Log.e(TAG, "preference \"" + pref.getKey() + "\" skip bad value: " + newValue);
				return;
			}
			activity.runOnUiThread( () ->
					((TwoStatePreference) pref).setChecked((boolean) newValue) );

		}else if(pref instanceof ListPreference){
			ListPreference lp = (ListPreference) pref;
			// Enums are matched by constant name and other values by toString; e.g. Integer 3 must
			// equal an entry value "3" exactly.
			CharSequence strVal = newValue instanceof Enum
					? ((Enum)newValue).name()
					: newValue.toString();
			if(Arrays.stream(lp.getEntryValues()).noneMatch(entryVal -> entryVal.equals(""+strVal))){
				Log.e(TAG, "preference \"" + pref.getKey() + "\" skip bad value: " + newValue);
				return;
			}
			activity.runOnUiThread( () -> lp.setValue("" + strVal) );
		}else if( pref instanceof SeekBarPreference){
			SeekBarPreference sb = (SeekBarPreference) pref;

			int num;
			try {
				// Parsing the string form accepts both Integer values and numeric strings such as
				// "15", but rejects "1.5".
				num = Integer.parseInt("" + newValue);
			} catch (NumberFormatException e) {
				Log.e(TAG, "preference \"" + pref.getKey() + "\" skip bad value: " + newValue);
				return;
			}
			activity.runOnUiThread( () -> sb.setValue(num) );

		}else if( pref instanceof TimePreference){
			// The cast needs a Long value; any other type throws inside the posted runnable.
			activity.runOnUiThread( () -> ((TimePreference)pref).setPreferenceValue((long)newValue) );
		}
	}

	@Override
	public void accept(Msg msg) {

		// CONFIG first updates protocol-dependent visibility, then falls through into the shared
		// case that caches and applies the message; OK messages are cached under their own class
		// name the same way.
		switch (msg.getType()){
			case CONFIG:
				updateAccessibleByCurrentProto( Proto.byConfig((ConfigMsg)msg) );
			case AI_PRIOR:
			case FINE_MODE:
			case CONFIG_TT:
			case CONFIG_A7:
			case CONFIG_A8:
			case CONFIG_EW:
			case OK:
				configs.put(msg.getClass().getSimpleName(), msg);
				setByConfig(msg);
				break;
			case PULT_STATE:	//приходит от ttConfig
				// Only the cached ConfigTTMsg's mode and sound are updated; no preference is
				// refreshed here.
				if( configs.containsKey(ConfigTTMsg.class.getSimpleName()) ){
					Object configTTmsg = configs.get(ConfigTTMsg.class.getSimpleName());
					if(configTTmsg instanceof ConfigTTMsg){
						ConfigTTMsg cfgTT = (ConfigTTMsg)configTTmsg;
						if(msg instanceof PultStateMsg){
							PultStateMsg pultStateMsg = (PultStateMsg) msg;
							cfgTT.setMode( pultStateMsg.getMode() );
							cfgTT.setSnd( pultStateMsg.isSnd() );
						}
					}
				}
				break;
			case EPOCH:
				configs.put(msg.getClass().getSimpleName(), msg);
				EpochMsg oemsg = (EpochMsg)msg;
				// The cache keeps the device epoch, but the preferences get local time minus
				// device time in seconds: local 1000 and reported 990 give 10. The zone passes
				// through unchanged.
				setByConfig(new EpochMsg(
						(new Date().getTime() / 1000) - oemsg.getEpoch(),
						oemsg.getZone()
				));
				break;
		}
		// Every message, of any type, is also passed to each DynMsgPreferencer.
		dynPreferencers.forEach(
				(pr) -> {
					if( pr instanceof DynMsgPreferencer) {
						pr.accept(msg);
					}
				}
		);	//обновление DynPrefs
	}

	/**
	 * Converts the raw value by its string form according to the field's declared type, checked in
	 * the order Integer, Float, Double, String, enum, Boolean. E.g. "3" becomes 3 for an int
	 * field; a parse failure, an unknown enum name or an unhandled type is logged and leaves the
	 * field unchanged. Boolean.parseBoolean gives false for anything but "true" in any case.
	 */
	private void setCfgField(Field field, Msg msg, Object rawValue){
		if(rawValue == null){
			return;
		}
		field.setAccessible(true);
		Object value;
		Class type = field.getType();
		String strVal = ""+rawValue;
		try{
			if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
				value = Integer.parseInt(strVal);
			} else if (Float.class.isAssignableFrom(type) || float.class.isAssignableFrom(type)) {
				value = Float.parseFloat(strVal);
			} else if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
				value = Double.parseDouble(strVal);
			}else if (String.class.isAssignableFrom(type) ) {
				value = strVal;
			} else if( type.isEnum() ){
				value = null;
				for(Object en : type.getEnumConstants()){
					if( ((Enum)en).name().equals(strVal) ){
						value = en;
						break;
					}
				}
				if(value == null) {
					Log.e(TAG, "cant find enum constant for field " + msg.getClass().getSimpleName() + "." + field.getName() + " from value \"" + rawValue + "\"");
					return;
				}
			}else if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)){
				value = Boolean.parseBoolean(strVal);
			} else {
				Log.e(TAG, "Unknown config field type for " + msg.getClass().getSimpleName() + "." + field.getName() );
				return;
			}
		}catch(Exception e){
			Log.e(TAG, "Cant convert value \""+rawValue+"\" to " + msg.getClass().getSimpleName() + "." + field.getName(), e);
			return;
		}
		try {
			field.set(msg, value);
		} catch (Exception e) {
			Log.e(TAG, "error set cfg field " + msg.getClass().getSimpleName() + "." + field.getName() + " to value: " + value, e);
		}
	}

	private void updateAccessibleByCurrentProto(Proto proto){
		Log.d(TAG, "updateAccessibleByCurrentProto: " + proto + " cur: "+ curProto);
		// If the protocol is the same as before, all work is skipped, so this pass runs once per
		// protocol until curProto is reset.
		if(curProto == proto){
			return;	//обрабатывать смысл еще нет, или нечего
		}
		curProto = proto;

		MainActivity ma = (MainActivity) getActivity();
		if(ma == null){
			Log.w(TAG, "Config update by proto: Activity is null");
			return;
		}

		// Maps a name to the read requests sent after the visibility pass. Static preferences add
		// one request per message class; each dynamic preferencer adds its own list under its
		// class name.
		Map<String, List<Map.Entry<Msg, MsgType>>> missedDynReq = new HashMap<>();

		processPrefs(getPreferenceScreen(), (pref) -> {
			//ищем совпадение с кастомными настройками
			Function<Proto, Boolean> func = customVisible.get(pref.getKey());
			if(func != null){
				boolean visible = func.apply(curProto);
				pref.setVisible( visible );
				if(!visible){ return; }
			}

			// Keys that do not split into exactly two parts, such as app-side "cfg..." keys, keep
			// their current visibility.
			String[] names = pref.getKey().split("_");
			if(names.length != 2){
				return;
			}
			String className = names[0];
			Msg msg = configs.get(className);
			if(msg == null){
				// A message class named by a key but not yet cached is created by name from the
				// pojo msg package with its no-argument constructor, then cached; keys that name
				// no such Msg class are skipped.
				try {
					Object instanse = Class.forName("ru.ixsatia.uavconfdetpojo.msg."+className)
							.getDeclaredConstructor().newInstance();
					if ( instanse instanceof Msg) {
						msg = (Msg) instanse;
						configs.put(className, msg);
					}else{
						return;
					}
				} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
						 java.lang.InstantiationException | InvocationTargetException e) {
					return;
				}
			}

			MsgType msgType = msg.getType();
			// Visible only if the protocol supports the message type and the per-key rule in
			// isSupportedPreference passes.
			boolean visible = curProto.supported( msgType ) && isSupportedPreference(pref.getKey(), curProto);

			// Only the first visible preference of a class queues a request, so each class is read
			// once.
			if(visible && !missedDynReq.containsKey(className)){
				Msg reqMsg = msgType.getRequestMsg();
				if(reqMsg != null ){
					missedDynReq.put( className, List.of( Map.entry(reqMsg, msgType) ) );
				}
			}
			// The category is hidden when none of its children is visible, checked after this
			// child's own visibility is set.
			ma.runOnUiThread(() -> {

				pref.setVisible(visible);

				//прячем/показываем PreferenceCategory по указанию видимости preference subtree
				if (pref.getParent() instanceof PreferenceCategory) {
					PreferenceCategory parent = (PreferenceCategory) pref.getParent();
					int cnt = parent.getPreferenceCount();
					boolean noVisible = true;
					for (int i = 0; i < cnt && noVisible; i++) {
						noVisible &= !parent.getPreference(i).isVisible();
					}
					parent.setVisible(!noVisible);
				}
			});
		});
		// пока что приходится дать время экрану обновиться, иначе setVisible(true) не будет работать
		try {
			// Blocks the calling thread for one second before the dynamic preferencers are
			// handled.
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		for(DynPreferencer dprf : dynPreferencers){
			if( dprf instanceof DynMsgPreferencer dynMsgPreferencer){
				boolean visible = dynMsgPreferencer.isSupported( curProto );
				dynMsgPreferencer.getRootPreference().setVisible( visible );
				if(!visible){
					continue;
				}
				String prefClassName = dynMsgPreferencer.getClass().getSimpleName();
				List<Map.Entry<Msg, MsgType>> reqList = new ArrayList<>();
				// Init messages come before request messages; entries equal to ones already queued
				// under other names are dropped, so shared requests are sent once.
				reqList.addAll( dynMsgPreferencer.getInitMessages() );
				reqList.addAll( dynMsgPreferencer.getRequestMessages() );
				missedDynReq.forEach(
						(msgName, transList) -> {
							transList.forEach(
									trans -> {
										if(reqList.contains(trans)){
											reqList.remove(trans); //Для родственных устройств запросы дублируются.
										}
									}
							);
						}
				);
				missedDynReq.put( prefClassName, reqList );
			}
		}
		// Requests go out from the UI thread through updateMsgPreference, which skips types the
		// protocol does not support.
		ma.runOnUiThread(() -> {
			missedDynReq.forEach(this::updateMsgPreference);
		});
	}

	/**
	 * Keys not in the map are always supported; the map is built again on every call.
	 */
	boolean isSupportedPreference(String key, Proto proto){
		return Map.<String, Predicate<Proto>>of(
				"ConfigMsg_indSndLvl", (Proto prt) -> prt.isSoundAndVibro(),
				"ConfigMsg_indSnd", Proto::isSoundAndVibro,
				"ConfigMsg_indVibro", Proto::isSoundAndVibro,
				"ConfigA7Msg_indHeadMode", Proto::isHeadphoneEwOut
		).getOrDefault(key, (ignore) -> true).test(proto);
	}
	/**
	 * Sends each request with two handlers: one for the expected response type, which does
	 * nothing, and one for FAIL, which logs and shows a toast. When curProto is null, no request
	 * is filtered out.
	 */
	protected void updateMsgPreference(String prefclass, List<Map.Entry<Msg, MsgType>> transList){
		MainActivity ma = (MainActivity) getActivity();
		if(ma == null){
			return;
		}
		transList.forEach(
				(entry) -> {
					Msg msg = entry.getKey();
					Proto proto = curProto;
					if(proto != null && !proto.supported(msg.getType())){
						return;
					}
					ma.doTransaction(msg, false, Map.of(
							entry.getValue(), (resp) -> {},
							MsgType.FAIL, (failResp) -> {
								Log.e(TAG, "Request error for \"" + prefclass + "\" reqType: " +
										msg.getType().name() + " msg: " + ((FailMsg) failResp).getFailMsg());
								MainActivity.toast(getStringRes(R.string.error_request_ps_cln_ps, msg.getType().name(), ((FailMsg) failResp).getFailMsg()));
							}
					), 2000, false);
				}
		);
	}

	private String onOffStr(boolean val){
		// Returns the localized on or off label, or "" when no context is attached.
		return getStringRes( val ? R.string.on : R.string.off  );
	}

	/**
	 * Values are stored as strings in the default shared preferences; apply writes them
	 * asynchronously.
	 */
	private void savePref(String key, String val){
		if( getActivity() == null ){
			Log.w(TAG, "Cant save pref \""+key+"\" = \""+val+"\". activity is null");
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
				.edit()
				.putString(key, val)
				.apply();
	}

	private void forMainActivity(Consumer<MainActivity> action){
		FragmentActivity activ = getActivity();
		if( activ instanceof MainActivity mainActivity){
			action.accept( mainActivity );
		}
	}

	/**
	 * Returns "" when no context is attached, so the callers' toasts and exception texts can be
	 * empty.
	 */
	private String getStringRes(int strId, Object... args){
		Context context = getContext();
		if(context == null){
			return "";
		}
		return context.getString(strId, args);
	}

	/**
	 * The click handler passes the default zone's raw offset in whole hours: 10800000 ms gives 3,
	 * while integer division turns a +5:30 offset of 19800000 ms into 5. The time is sent in
	 * seconds, and after OK a GetEpochMsg asks for it back.
	 */
	private void sendEpoch(int utcZone){
		Date date = new Date();
		MainActivity ma = (MainActivity) getActivity();
		ma.doTransaction(new EpochMsg(date.getTime()/1000, utcZone), false,
				Map.of(MsgType.OK, (resp) -> {
					((MainActivity)getActivity()).sendMsg( new GetEpochMsg() );
				}),
				2000, false);
	}



	/**
	 * Typed helper so the lambdas in Map.ofEntries are inferred as Consumer<Object>.
	 */
	private static Map.Entry<String, Consumer<Object>> entry(String prefKey, Consumer<Object> act){
		return Map.entry(prefKey, act);
	}
}
