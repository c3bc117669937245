/*
 * Builds the tablet home dashboard as a grid of domain cards for security, cameras, automation,
 * comfort and system, placed two per row in the row layouts of the inflated screen. Data arrives
 * through the show* callbacks, which store it and set a pending flag. Nothing is sized or placed
 * until the first global layout pass: computeSizes then derives the card size from the real layout
 * width, and relayout clears every row and re-adds the cards in a fixed order. After that pass,
 * each show* call either binds its content at once or triggers another relayout. The *Loading
 * calls swap in a fresh loading card, and the bound flags together with the inherited presenter
 * and sectionAdapter decide whether content is rebuilt or reused.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;

import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.screen2.DomainSlideView.OnScenarioListener;
import com.welvelia.android.homescope.view.screen.control.DeviceListener;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView.SensorActionListener;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView.OnSensorClickListener;
import com.welvelia.android.homescope.view.widget.DomainCameraView;
import com.welvelia.android.homescope.view.widget.DomainSecurityView;
import com.welvelia.android.homescope.view.widget.DomainSystemView;
import com.welvelia.android.homescope.view.widget.TabletHomeDomainCardView;
import com.welvelia.android.homescope.view.widget.TabletHomeSecurityView;
import com.welvelia.android.theme.helper.DisplayMetricsHelper;
import com.welvelia.android.theme.widget.SFRViewAnimator;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class TabletHomeView extends HomeScreen {

	private static final Logger log = LoggerFactory.getLogger(TabletHomeView.class);

	private final LinearLayout mainLayout;
	/**
	 * Number of row layouts, read once at construction. addCardToLayout and relayout visit only
	 * these rows, so views added to mainLayout later are never used as rows.
	 */
	private final int mainChildCount;

	/**
	 * Card size in pixels, set by computeSizes. It stays 0 until the first global layout, which is
	 * why the show* methods bind directly only once layoutDone is true.
	 */
	private int itemWidth;
	private int itemHeight;
	private int titleHeight;

	private final List<Ambiance> devices;

	/**
	 * Set by the first relayout and never cleared. The layout listener therefore sizes and lays
	 * out the grid once, and from then on the show* methods bind or relayout by themselves.
	 */
	private boolean layoutDone = false;
	private TabletHomeDomainCardView cameraCard;
	/**
	 * List of cameras.
	 */
	private List<Camera2> cameraDevices;
	private boolean cameraFlag;
	private DeviceListener deviceListener;
	/**
	 * The *Pending flags record that data for a domain has arrived, and the *Bound flags record
	 * that its content has been built into a card so relayout does not rebuild it. Only
	 * cameraBound is ever reset, by showCamerasLoading.
	 */
	private boolean cameraBound = false;
	private boolean cameraPending = false;
	private TabletHomeDomainCardView securityCard;
	private SFRViewAnimator securityAnimator;
	private TabletHomeDomainCardView automationCard;
	/**
	 * Automation data kept from showAutomationList so bindAutomation can build the presenter
	 * later, once sizes are known.
	 */
	private List<Device> automationSensors = null;
	private List<Scenario> automationTypes = null;
	private List<Ambiance> automationItems;
	private OnScenarioListener automationListener = null;
	private SensorActionListener automationClickListener = null;
	private boolean automationPending = false;
	private boolean automationBound = false;
	private TabletHomeDomainCardView comfortCard;
	private List<Station> comfortSensors = null;
	private boolean comfortPending = false;
	private boolean comfortBound = false;
	private OnSensorClickListener comfortListener = null;
	private TabletHomeDomainCardView systemCard;

	public TabletHomeView(final Activity activity, final LayoutInflater inflater, final ViewGroup container, final List<Ambiance> devices) {
		super(activity, inflater, container, R.layout.tablet_home);

		mainLayout = (LinearLayout) view.findViewById(R.id.tablet_home_main_layout);
		mainChildCount = mainLayout.getChildCount();

		// The listener stays registered but acts only while layoutDone is false. Later layout
		// passes, for example after a width change, do not recompute the card size.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!layoutDone) {
					computeSizes();
					relayout();
				}
			}
		});

		cameraCard = null;
		securityCard = null;
		securityAnimator = null;
		automationCard = null;
		comfortCard = null;
		systemCard = null;

		this.devices = devices;
	}

	/**
	 * Inflates a card with a null root, so it starts detached, titled with titleResid and showing
	 * emptyResid as its loading message. Callers decide where it goes.
	 */
	private TabletHomeDomainCardView createDomainCard(final int titleResid, final int emptyResid) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final TabletHomeDomainCardView domainCard = (TabletHomeDomainCardView) inflater.inflate(R.layout.tablet_home_item, null);
		domainCard.setTitle(titleResid);
		domainCard.setLoading(emptyResid);
		return domainCard;
	}

	/**
	 * Acts only once showAutomationList has set automationPending. Each call builds a new
	 * DomainSlideView into the inherited presenter field, replacing any earlier one. The slide
	 * width is the card width minus the card's horizontal padding, with two elements shown at a
	 * time.
	 */
	private void bindAutomation(final int selectedSensorDeviceId) {
		if (automationPending) {
			if (automationCard == null) {
				automationCard = createDomainCard(R.string.domain_automation_title, R.string.domain_automation_loading);
			}

			presenter = new DomainSlideView(activity, automationCard.getContentContainer());

			// pre-set width
			presenter.setWidth(itemWidth - automationCard.getPaddingLeft() - automationCard.getPaddingRight());
			presenter.setNbEltShown(2);

			// The ambiance list given to the constructor is passed along with the stored
			// automation lists and listeners.
			presenter.setItems(automationSensors, automationTypes, automationItems, devices, automationListener, automationClickListener);

			// move to selected Id
			presenter.scrollToSensor(selectedSensorDeviceId);

			automationBound = true;
			automationCard.setContent(presenter.getView());
		}
	}

	/**
	 * Gives the card the computed size, with the dimension margin on all four sides, and appends
	 * it to the first row holding fewer than two cards. If every row is full the card is not
	 * added. A null card, for a domain that was never shown, is skipped.
	 */
	private void addCardToLayout(final View card) {
		if (card == null) {
			return;
		}
		// set proper size for items
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
		final int margin = activity.getResources().getDimensionPixelSize(R.dimen.tablet_home_item_margin);
		lp.setMargins(margin, margin, margin, margin);
		card.setLayoutParams(lp);

		boolean isAdded = false;
		// Example: with rows holding 2, 1 and 0 cards, the card goes into the second row and the
		// loop stops.
		for (int i = 0; i < mainChildCount && !isAdded; i++) {
			final LinearLayout row = (LinearLayout) mainLayout.getChildAt(i);
			if (row != null && row.getChildCount() < 2) {
				row.addView(card);
				isAdded = true;
			}
		}
	}

	/**
	 * Does nothing until showCameras() has set cameraPending. The camera view gets the card
	 * height minus the title strip, e.g. itemHeight 400 and titleHeight 48 give 352 px.
	 */
	private void bindCamera() {
		// If no card exists yet, one is created here, but only relayout puts cards into rows.
		if (cameraPending) {
			if (cameraCard == null) {
				cameraCard = createDomainCard(R.string.domain_video_title, R.string.domain_camera_loading);
			}

			final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// Inflated against the content container to get matching layout params, but not
			// attached. It is handed to the card with setContent below.
			final DomainCameraView cameraView = (DomainCameraView) inflater.inflate(R.layout.camera_view, cameraCard.getContentContainer(), false);

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight - titleHeight);
			cameraView.setLayoutParams(lp);
			// A click reads the Camera2 from the item view's tag, logs the selection and forwards
			// it to deviceListener. That field is read at click time, so a later showCameras call
			// changes where clicks go.
			cameraView.setCameras(activity, cameraDevices, cameraFlag, new TwoDimensionsAdapterView.OnItemClickedListener() {
				@Override
				public void onItemClicked(final TwoDimensionsAdapterView<?> parent, final View v, final int position, final int id) {
					final Camera2 camera = (Camera2) v.getTag();
					AppReporter.logUserAction(activity.getApplication(), "select_live_cam", null); //$NON-NLS-1$
					if (deviceListener != null) {
						deviceListener.onDeviceSelected(camera);
					}
				}
			}, itemHeight - titleHeight);

			cameraBound = true;

			cameraCard.setContent(cameraView);
		}
	}

	/**
	 * Puts the current presenter's view into the current automation card. This is needed after
	 * showAutomationLoading has replaced the card with a fresh one while keeping the presenter and
	 * its data.
	 */
	private void refreshAutomationContent() {
		if (automationCard != null && presenter != null) {
			automationCard.setContent(presenter.getView());
		}
	}

	/**
	 * Works like bindAutomation, but for comfort: it builds a new ComfortSlideHolder into the
	 * inherited sectionAdapter, sized to the card's inner width with two items shown.
	 */
	private void bindComfort() {
		if (comfortPending) {
			if (comfortCard == null) {
				comfortCard = createDomainCard(R.string.domain_comfort_title, R.string.domain_comfort_loading);
			}

			sectionAdapter = new ComfortSlideHolder(activity, comfortCard.getContentContainer());
			// pre-set width
			sectionAdapter.setItemWidth(itemWidth - comfortCard.getPaddingLeft() - comfortCard.getPaddingRight());
			sectionAdapter.setShownCount(2);
			sectionAdapter.setItems(comfortSensors, comfortListener);

			comfortCard.setContent(sectionAdapter.getView());

			comfortBound = true;
		}
	}

	private void refreshComfortContent() {
		if (comfortCard != null && sectionAdapter != null) {
			comfortCard.setContent(sectionAdapter.getView());
		}
	}

	/**
	 * Each call creates a new security card and wraps it in a new SFRViewAnimator. The animator,
	 * not the card, is what relayout adds to a row, and addCardToLayout overrides the layout
	 * params copied here.
	 */
	private void createSecurityCard() {
		securityCard = createDomainCard(R.string.domain_security_title, R.string.domain_alert_loading);
		// A view may have only one parent, so the card is wrapped only while it is still detached.
		if (securityCard.getParent() == null) {
			final SFRViewAnimator animator = new SFRViewAnimator(activity);
			animator.addView(securityCard);
			animator.setLayoutParams(securityCard.getLayoutParams());
			securityAnimator = animator;
		}
	}

	/**
	 * Rebuilds the grid by clearing every row and then re-adding the cards in the order security,
	 * camera, automation, comfort, system, filling each row two at a time. Domains whose data
	 * arrived but is not yet bound are bound here first, which is how data received before the
	 * first layout gets shown.
	 */
	private void relayout() {
		for (int i = 0; i < mainChildCount; i++) {
			final LinearLayout row = (LinearLayout) mainLayout.getChildAt(i);
			if (row != null) {
				// Rows must be emptied first, because addView rejects a card that is still
				// attached to a row.
				row.removeAllViews();
			}
		}

		// now rebind elements
		if (securityAnimator != null) {
			addCardToLayout(securityAnimator);
		}
		if (!cameraBound) {
			bindCamera();
		}
		addCardToLayout(cameraCard);

		if (!automationBound) {
			// The deviceIndex given to showAutomationList is not stored, so binding from here
			// passes Integer.MIN_VALUE to scrollToSensor.
			bindAutomation(Integer.MIN_VALUE);
		}
		refreshAutomationContent();
		addCardToLayout(automationCard);
		if (!comfortBound) {
			bindComfort();
		}
		refreshComfortContent();
		addCardToLayout(comfortCard);
		addCardToLayout(systemCard);

		layoutDone = true;
	}

	/**
	 * Shows the alert in the security view inside the security card, or the no-alert state when
	 * alert is null. Nothing happens if the card or that view does not exist yet; showSecurity
	 * creates the view.
	 */
	@Override
	public void bindLastAlert(final Announcement alert, final OnClickListener listener) {

		if (securityCard != null) {
			final TabletHomeSecurityView alertLayout = (TabletHomeSecurityView) securityCard.findViewById(R.id.security_tablethome_view);
			if (alertLayout != null) {
				if (alert != null) {
					alertLayout.showLastAlert(alert, listener);
				} else {
					alertLayout.showNoAlert();
				}
			}
		}
	}

	@Override
	public void bindLastHistory(final Home home, final OnClickListener listener) {
		// NOT USED
	}

	@Override
	public void bindLastRecording(final Recording recording, final OnClickListener listener) {
		// NOT USED
	}

	/**
	 * Creates the system card if needed and replaces its content with a new DomainSystemView
	 * showing sensor and gateway status. The first click listener calls the inherited
	 * gatewayListener's edit callback and the second its delete callback. After the first layout,
	 * a relayout is needed so that a newly created card gets a row.
	 */
	@Override
	public void showSystemStatus(final List<Device2> activeList, final AlertConfig config) {
		if (systemCard == null) {
			systemCard = createDomainCard(R.string.domain_system_title, R.string.domain_system_loading);
		}

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final DomainSystemView systemView = (DomainSystemView) inflater.inflate(R.layout.system_view, systemCard.getContentContainer(), false);

		systemView.setSensorsStatus(activeList);
		systemView.setGatewayStatus(config);
		systemView.setStatusClickListeners(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (gatewayListener != null) {
					gatewayListener.onEditClicked();
				}
			}
		}, new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (gatewayListener != null) {
					gatewayListener.onDeleteClicked();
				}
			}
		});

		systemCard.setContent(systemView);
		if (layoutDone) {
			relayout();
		}
	}

	/**
	 * Stores the cameras, listener and flag and marks them pending. Before the first layout,
	 * relayout binds them; afterwards they are bound at once.
	 */
	@Override
	public void showCameras(final List<Camera2> cameras, final DeviceListener listener, final boolean flag) {
		this.cameraDevices = cameras;
		this.deviceListener = listener;
		this.cameraFlag = flag;
		cameraPending = true;
		if (layoutDone) {
			bindCamera();
		}
	}

	/**
	 * Shows comfort items.
	 * 
	 * @param sensors
	 *            The Sensor list.
	 */
	@Override
	public void showComfortSensors(final List<Station> sensors, final OnSensorClickListener listener) {
		comfortSensors = sensors;
		comfortListener = listener;
		comfortPending = true;
		// If a comfort holder already exists, only its items are updated and its view is moved
		// into the current card. Otherwise it is built now when the layout is done, or later by
		// relayout.
		if (sectionAdapter != null) {
			sectionAdapter.updateItems(sensors);
			refreshComfortContent();
		} else if (layoutDone) {
			bindComfort();
		}
	}

	/**
	 * Shows automation items.
	 * 
	 * @param activeList
	 *            Active sensor list.
	 * @param typeList
	 *            Sensor type list.
	 * @param scenes
	 *            Scenes.
	 */
	@Override
	public void showAutomationList(final List<Device> activeList, final List<Scenario> typeList, final List<Ambiance> scenes, final int deviceIndex, final OnScenarioListener responseListener, final SensorActionListener clickListener) {
		automationSensors = activeList;
		automationTypes = typeList;
		automationItems = scenes;
		automationListener = responseListener;
		automationClickListener = clickListener;

		automationPending = true;

		// An existing presenter receives only the three lists. The new listeners and deviceIndex
		// are used only if bindAutomation runs, which happens now when no presenter exists and the
		// layout is done.
		if (presenter != null) {
			presenter.updateItems(automationSensors, automationTypes, automationItems);
			refreshAutomationContent();
		} else if (layoutDone) {
			bindAutomation(deviceIndex);
		}
	}

	/**
	 * Makes sure the security card holds a TabletHomeSecurityView, reusing the one found by id or
	 * inflating a new one. It then sets up the mode selector: customized options show when
	 * visibility is false, active sensors stay hidden, and the alarm mode is set only when a
	 * config is given.
	 */
	@Override
	public void showSecurity(final boolean visibility, final AlertConfig config, final List<Device2> activeList) {
		if (securityCard == null) {
			createSecurityCard();
		}
		TabletHomeSecurityView secView = (TabletHomeSecurityView) securityCard.findViewById(R.id.security_tablethome_view);
		if (secView == null) {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			secView = (TabletHomeSecurityView) inflater.inflate(R.layout.security_tablethome_view, securityCard.getContentContainer(), false);
			securityCard.setContent(secView);
		}

		final DomainSecurityView domainSecurityView = secView.getSecurityView();
		// Set if alarm mode options displayed
		domainSecurityView.setCustomizedVisible(!visibility);
		// Set if active sensors content displayed
		domainSecurityView.setActiveSensorsVisible(false);
		if (config != null) {
			domainSecurityView.setAlarmMode(config.getAlarmMode());
		}
		// Set listener on alarm activation option click
		domainSecurityView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlarmMode alarmMode;
				switch (v.getId()) {
				case R.id.detection_disabled:
					alarmMode = AlarmMode.OFF;
					break;
				case R.id.detection_customized:
					alarmMode = AlarmMode.CUSTOM;
					break;
				case R.id.detection_enabled:
					alarmMode = AlarmMode.ON;
					break;
				default:
					return;
				}
				AppReporter.logUserAction(activity.getApplication(), "change_detection_mode", alarmMode.name().toLowerCase(Locale.US)); //$NON-NLS-1$
				if (gatewayListener != null) {
					gatewayListener.onAlarmModeSelected(alarmMode);
				}
			}
		});

		if (layoutDone) {
			relayout();
		}

	}

	/**
	 * Replaces the camera card with a fresh loading card and clears cameraBound. The next relayout
	 * then binds any cameras already stored by showCameras into the new card.
	 */
	@Override
	public void showCamerasLoading() {
		// Create card and set content if available (else will be done after layout done)
		cameraCard = createDomainCard(R.string.domain_video_title, R.string.domain_camera_loading);
		cameraBound = false;

		if (layoutDone) {
			relayout();
		}
	}

	/**
	 * Like the other *Loading methods, this drops the old card and its content. For automation and
	 * comfort, relayout puts the kept presenter views back through the refresh methods.
	 */
	@Override
	public void showSystemLoading() {
		// Create card and set content if available (else will be done after layout done)
		systemCard = createDomainCard(R.string.domain_system_title, R.string.domain_system_loading);

		if (layoutDone) {
			relayout();
		}
	}

	@Override
	public void showHistoryLoading() {
	}

	@Override
	public void showRecordingsLoading() {
	}

	@Override
	public void showComfortLoading() {
		comfortCard = createDomainCard(R.string.domain_comfort_title, R.string.domain_comfort_loading);

		if (layoutDone) {
			relayout();
		}
	}
	
	@Override
	public void showAutomationLoading() {
		automationCard = createDomainCard(R.string.domain_automation_title, R.string.domain_automation_loading);
		
		if (layoutDone) {
			relayout();
		}
	}

	@Override
	public void showAlertsLoading() {
		createSecurityCard();

		if (layoutDone) {
			relayout();
		}
	}

	/**
	 * Refreshes only when the camera view exists in the card and isShown, meaning it and all its
	 * ancestors are visible and it is attached to a window.
	 */
	@Override
	public void refreshCameraThumbnails() {
		if (cameraCard != null) {
			final DomainCameraView camerasView = (DomainCameraView) cameraCard.findViewById(R.id.camera_view);
			if (camerasView != null && camerasView.isShown()) {
				camerasView.refreshCameras();
			}
		}
	}

	/**
	 * Without a card, this creates one whose loading text is the no-sensor error and relayouts if
	 * needed. With a card, it only switches that card's message to the error.
	 */
	@Override
	public void showSystemError() {
		if (systemCard == null) {
			systemCard = createDomainCard(R.string.domain_system_title, R.string.error_no_sensor);
			if (layoutDone) {
				relayout();
			}
		} else {
			systemCard.setLoading(R.string.error_no_sensor);
		}
	}

	/**
	 * Delegates to bindLastAlert with null, which shows the no-alert state. The history and
	 * recording errors call bind methods that do nothing.
	 */
	@Override
	public void showAlertsError() {
		bindLastAlert(null, null);
	}

	@Override
	public void showRecordingsError() {
		bindLastRecording(null, null);
	}

	@Override
	public void showHistoryError() {
		bindLastHistory(null, null);
	}

	/**
	 * Splits the usable width into two columns. Example: a layout 1200 px wide on a 1280 px screen
	 * with a 300 px menu gives min(1200, 980) = 980; removing 20 px of padding on each side leaves
	 * 940, half of that is 470, and a 10 px margin on each side gives an itemWidth of 450.
	 */
	public void computeSizes() {
		final DisplayMetrics metrics = DisplayMetricsHelper.getDisplayMetrics(activity);
		final int margin = activity.getResources().getDimensionPixelSize(R.dimen.tablet_home_item_margin);

		final int maxWidth = Math.min(mainLayout.getWidth(), metrics.widthPixels - activity.getResources().getDimensionPixelSize(R.dimen.left_menu_width));
		final int parentWidth = (maxWidth - mainLayout.getPaddingLeft() - mainLayout.getPaddingRight()) / 2;
		itemWidth = parentWidth - (2 * margin);

		itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.tablet_home_item_height);
		titleHeight = activity.getResources().getDimensionPixelSize(R.dimen.tablet_home_item_title_height);
	}

	/**
	 * After the base release, drops the card references and the automation and comfort listeners.
	 */
	@Override
	public void release() {
		super.release();

		cameraCard = null;
		securityCard = null;
		securityAnimator = null;
		automationCard = null;
		comfortCard = null;
		systemCard = null;

		automationListener = null;

		comfortListener = null;
	}
}
