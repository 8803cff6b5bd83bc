/*
 * Drives the Cliente window end to end against the real server on port 8189, with Usuario sockets
 * as the other chat members. Private widgets and state are read by reflection, clicks and Enter
 * run on the event dispatch thread, and `esperar` polls until server traffic shows up in the
 * window. Each test starts the server if needed and builds a new window. Afterwards the window is
 * disconnected and disposed, then every Usuario is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//Pruebas de la ventana Cliente (con pantalla, bajo Xvfb) contra el Servidor real
public class ClienteTest{
	/**
	 * Fetched once in `abrir` and read again and again inside the polling conditions.
	 */
	private Cliente cliente;
	private JList lista;
	private JLabel usuarios;
	private JTextArea charla;

	@Before
	public void abrir() throws Exception{
		// The server must be listening before Cliente connects; after the first test this returns
		// at once.
		Usuario.arrancarServidor();
		cliente = new Cliente();
		lista = (JList)campo(cliente, "lstConectados");
		usuarios = (JLabel)campo(cliente, "lblUsuarios");
		charla = (JTextArea)campo(cliente, "txtCharla");
	}

	@After
	public void cerrar() throws Exception{
		// `invokeAndWait` makes the window release its connection before `cerrarTodos` waits on
		// the server threads.
		SwingUtilities.invokeAndWait(() -> {
			cliente.desconectar();
			cliente.dispose();
		});
		Usuario.cerrarTodos();
	}

	/**
	 * `getDeclaredField` only finds fields declared by the object's own class, not inherited ones;
	 * otherwise it throws `NoSuchFieldException`.
	 */
	private static Object campo(Object objeto, String nombre) throws Exception{
		Field f = objeto.getClass().getDeclaredField(nombre);
		f.setAccessible(true);
		return f.get(objeto);
	}

	/**
	 * Checks, then sleeps 100 ms; if the condition is still false when i reaches 50, after about 5
	 * seconds, the assertion fails the test.
	 */
	private static void esperar(BooleanSupplier condicion) throws Exception{
		for(int i = 0; !condicion.getAsBoolean(); i++){
			assertTrue("Tiempo agotado", i < 50);
			Thread.sleep(100);
		}
	}

	//El dialogo modal que este a la vista
	private static JDialog dialogo() throws Exception{
		// A one-element array, because the lambda can only capture effectively final locals; it
		// keeps the last showing dialog found.
		JDialog visto[] = new JDialog[1];
		esperar(() -> {
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing()) visto[0] = (JDialog)w;
			return visto[0] != null;
		});
		return visto[0];
	}

	private JDialog abrirDialogo() throws Exception{
		JButton conectar = (JButton)campo(cliente, "btnConectar");
		// `invokeLater`, because the click shows a modal dialog that blocks the event thread's
		// call until it closes; `invokeAndWait` would hang here.
		SwingUtilities.invokeLater(() -> conectar.doClick());
		return dialogo();
	}

	//Como un usuario: "Conectar...", completa el dialogo y pulsa "Conectar"
	private void conectar(String nick) throws Exception{
		JDialog dlg = abrirDialogo();
		((JTextField)campo(dlg, "txtServ")).setText("localhost");
		((JTextField)campo(dlg, "txtPto")).setText("8189");
		((JTextField)campo(dlg, "txtNick")).setText(nick);
		JButton conec = (JButton)campo(dlg, "btnConec");
		// When this returns the click has been handled, so `conectado` must already be true.
		SwingUtilities.invokeAndWait(() -> conec.doClick());
		assertTrue((Boolean)campo(cliente, "conectado"));
		// The window marks its own nick with ">> " in the list.
		esperar(() -> lista.getModel().toString().contains(">> "+nick));
	}

	private void escribir(String texto) throws Exception{
		JTextField envio = (JTextField)campo(cliente, "txtEnvio");
		envio.setText(texto);
		SwingUtilities.invokeAndWait(() -> envio.postActionEvent()); //lo que hace Enter
	}

	@Test
	public void conversar() throws Exception{
		conectar("Gala");
		Usuario hugo = Usuario.unirse("Hugo");
		// Own nick first with ">> ", and a plural label for two users.
		esperar(() -> lista.getModel().toString().equals("[>> Gala, Hugo]")
			&& usuarios.getText().equals("2 usuarios conectados"));
		hugo.enviar("hola Gala");
		esperar(() -> charla.getText().contains("Hugo: hola Gala\n"));
		escribir("hola Hugo");
		hugo.esperar("Gala: hola Hugo");
		// Text equal to a button label still goes out as an ordinary chat line.
		escribir("Desconectar"); //es un mensaje, no el boton
		hugo.esperar("Gala: Desconectar");
		hugo.cerrar();
		// After Hugo leaves: one entry, singular label, and a departure notice.
		esperar(() -> lista.getModel().toString().equals("[>> Gala]")
			&& usuarios.getText().equals("1 usuario conectado")
			&& charla.getText().endsWith(" >> Hugo ha dejado el chat.\n"));
	}

	@Test
	public void mensajePrivadoDesdeLaLista() throws Exception{
		conectar("Ines");
		Usuario juan = Usuario.unirse("Juan");
		esperar(() -> lista.getModel().getSize() == 2);
		// `invokeLater`, since selecting a name opens a modal input pane.
		SwingUtilities.invokeLater(() -> lista.setSelectedValue("Juan", false));
		// The JOptionPane is the dialog's first child; setting its value closes it, and the input
		// value becomes the private text.
		JOptionPane pregunta = (JOptionPane)dialogo().getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			pregunta.setInputValue("secreto");
			pregunta.setValue(JOptionPane.OK_OPTION);
		});
		juan.esperar("- Privado de Ines: secreto");
		// The recipient sees "Privado de", the sender's own window "Privado para".
		esperar(() -> charla.getText().contains("- Privado para Juan: secreto\n"));
	}

	@Test
	public void desconectarYVolverAConectar() throws Exception{
		conectar("Karla");
		Thread receptor = (Thread)campo(cliente, "receptor");
		JButton desconectar = (JButton)campo(cliente, "btnConectar");
		SwingUtilities.invokeAndWait(() -> desconectar.doClick());
		receptor.join(5000); //tambien llama a desconectar() al cerrarse el socket
		assertFalse((Boolean)campo(cliente, "conectado"));
		assertEquals("Desconectado", usuarios.getText());
		// Writing while disconnected must not throw; then the same window reconnects with a new
		// nick.
		escribir("sin conexion");
		conectar("Lucas");
	}

	//conectar() responde con un aviso: se lo contesta y la ventana debe quedar desconectada
	private void conectarYResponder(int puerto, String nick, int respuesta) throws Exception{
		// `conectar` shows a modal warning, so it cannot run with `invokeAndWait`.
		SwingUtilities.invokeLater(() -> cliente.conectar("localhost", puerto, nick));
		JOptionPane aviso = (JOptionPane)dialogo().getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> aviso.setValue(respuesta));
		esperar(() -> usuarios.getText().equals("Desconectado"));
	}

	@Test
	public void conexionFallida() throws Exception{
		// Port 1, where the server does not listen, so the connection attempt fails.
		conectarYResponder(1, "Mara", JOptionPane.OK_OPTION);
	}

	@Test
	public void elServidorCortaLaConexion() throws Exception{
		conectar("Olga");
		Thread receptor = (Thread)campo(cliente, "receptor");
		// Closing the server side of every client socket makes the window's receiving thread see
		// the end of its stream.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof ServidorHilo) ((Socket)campo(t, "cliente")).close();
		receptor.join(5000);
		assertEquals("Desconectado", usuarios.getText());
		assertFalse((Boolean)campo(cliente, "conectado"));
	}

	@Test
	public void cancelarOtroApodo() throws Exception{
		// Pia is already taken, so the window asks for another nick; cancelling must leave it
		// disconnected.
		Usuario.unirse("Pia");
		conectarYResponder(8189, "Pia", JOptionPane.CANCEL_OPTION);
	}

	@Test
	public void cancelarElDialogo() throws Exception{
		JDialog dlg = abrirDialogo();
		JButton cancelar = (JButton)campo(dlg, "btnCancelar");
		Rectangle r = cancelar.getBounds(); //que no lo tape otro boton
		// The point at the centre of Cancelar's bounds must hit Cancelar itself.
		assertSame(cancelar, dlg.getContentPane().getComponentAt((int)r.getCenterX(), (int)r.getCenterY()));
		SwingUtilities.invokeAndWait(() -> cancelar.doClick());
		assertFalse(dlg.isShowing());
		assertFalse((Boolean)campo(cliente, "conectado"));
	}
}
