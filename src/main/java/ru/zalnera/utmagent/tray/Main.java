/*
 * Runs a system-tray icon whose popup menu controls a local service and the tray app's own
 * autostart. main loads the configuration, constructs Main, and binds a SingleInstanceChecker on
 * the configured HTTP port plus 100; only if that succeeds does run() install the menu and icon.
 * Each popup trigger refreshes the item states by querying Sc and AutorunEditor, which both run
 * integrate.bat commands synchronously. onExit removes the icon, closes everything in toClose and
 * ends the JVM.
 */
package ru.zalnera.utmagent.tray;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import net.sf.image4j.codec.ico.ICODecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalnera.utmagent.config.ConfigurationService;

public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    public final static String SERVICE_NAME = "RecsAgent";

    public final static String TRAY_APP_NAME = "RecsAgentTray";


    private final MenuItem home;
    private final MenuItem startService;
    private final MenuItem stopService;
    private final CheckboxMenuItem autostart;
    private final MenuItem exit;
    private final SystemTray systemTray;
    private final TrayIcon trayIcon;

    private final ConfigurationService configurationService;
    private final Sc sc;
    private final AutorunEditor autorunEditor;

    /**
     * Closed in insertion order by onExit; main adds the SingleInstanceChecker here.
     */
    private final List<Closeable> toClose = new ArrayList<>();

    /**
     * Every item except exit starts disabled and is only enabled by refreshPopupState. Throws when
     * the platform has no system tray, before any icon or menu is created.
     */
    public Main(ConfigurationService configurationService) {
        this.sc = new Sc(SERVICE_NAME);
        this.autorunEditor = new AutorunEditor(TRAY_APP_NAME);
        this.configurationService = configurationService;
        if (!SystemTray.isSupported()) {
            System.err.println("System tray is not supported!");
            throw new RuntimeException("System tray is not supported");
        }

        systemTray = SystemTray.getSystemTray();
        trayIcon = new TrayIcon(loadIcon());

        home = new MenuItem("Домашняя страница");
        home.addActionListener(this::onHome);
        home.setEnabled(false);

        startService = new MenuItem("Запустить");
        startService.addActionListener(this::onStartService);
        startService.setEnabled(false);

        stopService = new MenuItem("Остановить");
        stopService.addActionListener(this::onStopService);
        stopService.setEnabled(false);

        autostart = new CheckboxMenuItem("Автозапуск");
        autostart.addItemListener(this::onAutostartClick);
        autostart.setEnabled(false);

        exit = new MenuItem("Выйти");
        exit.addActionListener(e -> onExit());
    }

    /**
     * Decodes every image in the bundled ICO, sorts them by area ascending, and picks the smallest
     * with at least 256 pixels, otherwise the largest. For example, 16x16, 32x32 and 48x48 give
     * 16x16 since 256 >= 256, while only 8x8 and 12x12 give 12x12. A read failure aborts
     * construction.
     */
    private BufferedImage loadIcon() {
        try (InputStream imageIn = Main.class.getClassLoader().getResourceAsStream("images/tray.ico")) {
            List<BufferedImage> images = ICODecoder.read(imageIn).stream()
                    .sorted(Comparator.comparing(im -> im.getWidth() * im.getHeight()))
                    .collect(Collectors.toList());

            for (final BufferedImage image: images) {
                if (image.getHeight() * image.getWidth() >= 256) {
                    return image;
                }
            }

            return images.get(images.size() - 1);

        } catch (IOException ex) {
            LOG.error("Failed to load tray icon image resource", ex);

            throw new RuntimeException("Can't create tray icon", ex);
        }
    }

    private void run() {
        final PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(home);
        popupMenu.addSeparator();
        popupMenu.add(startService);
        popupMenu.add(stopService);
        popupMenu.addSeparator();
        popupMenu.add(autostart);
        popupMenu.addSeparator();
        popupMenu.add(exit);

        trayIcon.setPopupMenu(popupMenu);
        trayIcon.setImageAutoSize(true);
        // Every mouse event is forwarded and refreshPopupState ignores all but the platform's
        // popup trigger, so state is refreshed right before the menu shows, whichever event
        // triggers it.
        trayIcon.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                refreshPopupState(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                refreshPopupState(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                refreshPopupState(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                refreshPopupState(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                refreshPopupState(e);
            }
        });

        try {
            systemTray.add(trayIcon);
        } catch (AWTException ex) {
            LOG.error("Failed to add systemTray menu", ex);
            // Failing to show the icon ends the JVM with status -1.
            System.exit(-1);
        }
    }

    /**
     * RUNNING enables stop and home, STOPPED enables only start, and UNKNOWN enables only home.
     * Both queries run external commands on the AWT event thread, so the menu waits for them.
     */
    private void refreshPopupState(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }

        switch (sc.queryServiceState()) {
            case RUNNING:
                startService.setEnabled(false);
                stopService.setEnabled(true);
                home.setEnabled(true);
                break;

            case STOPPED:
                startService.setEnabled(true);
                stopService.setEnabled(false);
                home.setEnabled(false);
                break;

            case UNKNOWN:
                startService.setEnabled(false);
                stopService.setEnabled(false);
                home.setEnabled(true);
                break;
        }

        // The checkbox is enabled first and disabled again if the autorun query fails, so it is
        // only usable when its shown state came from a successful query.
        try {
            autostart.setEnabled(true);
            autostart.setState(autorunEditor.isRegisteredAutostart());
        } catch (IOException | RuntimeException ex) {
            LOG.warn("Failed to query autorun information", ex);
            autostart.setEnabled(false);
        }
    }

    /**
     * Opens the local HTTP service on the loopback address and configured port in the default
     * browser. Each unsupported step or browse failure is only logged.
     */
    private void onHome(ActionEvent actionEvent) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                String localServiceAddress =
                        "http://127.0.0.1:" + configurationService.getConfiguration().getHttpServicePort();

                try {
                    desktop.browse(new URI(localServiceAddress));
                } catch (Exception ex) {
                    LOG.error("Failed to open link to {}", localServiceAddress, ex);
                }
            } else {
                LOG.error("Action.BROWSE is not supported");
            }
        } else {
            LOG.error("Desktop is not supported");
        }
    }

    private void onStartService(ActionEvent actionEvent) {
        sc.startService();
    }

    private void onStopService(ActionEvent actionEvent) {
        sc.stopService();
    }

    /**
     * AWT has already toggled the checkbox when this runs. The command result is not checked, and
     * the next popup trigger rereads the real state.
     */
    private void onAutostartClick(ItemEvent itemEvent) {
        autorunEditor.switchAutostart();
    }

    /**
     * Runs on the Swing event thread via invokeLater, so it can be called from the checker's
     * accept thread. A failed close is logged and the remaining resources are still closed before
     * System.exit(0).
     */
    private void onExit() {
        SwingUtilities.invokeLater(() -> {
            systemTray.remove(trayIcon);

            for (final Closeable c: toClose) {
                try {
                    c.close();
                } catch (IOException e) {
                    LOG.warn("Failed to close {}", c, e);
                }
            }

            System.exit(0);
        });
    }

    public static void main(String[] args) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ConfigurationService configurationService = new ConfigurationService(objectMapper);

            final Main main = new Main(configurationService);

            // For example, HTTP port 8080 gives checker port 8180. Any connection accepted there
            // makes this instance run onExit.
            final SingleInstanceChecker checker = new SingleInstanceChecker(
                    configurationService.getConfiguration().getHttpServicePort() + 100,
                    main::onExit
            );

            // When the port can't be bound, this throws before run(), so no icon is added and the
            // catch below only logs.
            if (!checker.isMainProcess()) {
                throw new RuntimeException("Probably checker is already started");
            }

            main.toClose.add(checker);

            main.run();
        } catch (RuntimeException | IOException e) {
            LOG.error("Failed to start tray application", e);
        }
    }
}
