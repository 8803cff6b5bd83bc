/*
 * Swing chat client that connects to a chat server over TCP, registers a nickname, shows the
 * running conversation and a list of connected users, and sends typed lines to the server. The
 * connect dialog collects the server, port and nickname, and passes them to conectar, which opens
 * the socket and repeats the nickname exchange while the server answers "/n". After that exchange,
 * conectar starts a receiver thread on run(). The thread first handles the reply already stored in
 * mensaje, then keeps reading UTF strings until the connection fails. The conectado flag and the
 * button label decide whether an action sends text, opens the dialog or disconnects.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame is the ActionListener for the connect button, the send button and the input field. It
 * is also the Runnable for the receiver thread, so both threads touch the same fields.
 */
public class Cliente extends JFrame implements ActionListener, Runnable{
	//Creacion de Componentes
	private JTextArea txtCharla;
	private JScrollPane scrCharla;
	private DefaultListModel lm;
	private JList lstConectados;
	private JScrollPane scrConect;
	private JTextField txtEnvio;
	private JButton btnEnviar;
	private JSplitPane splitPane;
	private JToolBar tbBarra;
	private JButton btnConectar; //Se inicia en tbBarra
	private JButton btnCerrar; //Se inicia en tbBarra
	private JLabel lblUsuarios; //Se inicia en tbBarra
	/**
	 * Shared between conectar and run: the last registration reply is left here and is the first
	 * thing run processes.
	 */
	private String mensaje; //Recibe un mensaje del servidor
	private String nick;
	private Socket servidor = null;
	private DataInputStream entrada = null;
	private DataOutputStream salida = null;
	private Thread receptor;
	/**
	 * Always assigned from the result of conectar or the negation of desconectar; it gates sending
	 * in actionPerformed and the disconnect done on exit.
	 */
	private boolean conectado = false;

	public Cliente(){
		btnConectar = new JButton("Conectar...", new ImageIcon("conectar.gif"));
		btnConectar.addActionListener(this);

		//Etiqueta con la cantidad de usuarios conectados
		lblUsuarios = new JLabel("Desconectado", new ImageIcon("usuarios.gif"), JLabel.LEFT);
		//Solo se habilita mientras se esta conectado. Enabled cuando se conecta, y cuando se desconecta
		//automaticamente disabled.
		lblUsuarios.setEnabled(false);

		tbBarra = new JToolBar();
		tbBarra.setBounds(0,0,600,45);
		tbBarra.setFloatable(false); //No se puede acoplar-desacoplar a la ventana
		tbBarra.add(btnConectar);
		tbBarra.addSeparator();
		JButton botonTB = new JButton(new ImageIcon("limpiar.gif"));
		botonTB.setToolTipText("Limpiar área de conversación");
		botonTB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {txtCharla.setText("");}});
		tbBarra.add(botonTB);
		tbBarra.addSeparator();
		botonTB = new JButton(new ImageIcon("acercaDe.gif"));
		botonTB.setToolTipText("Acerca de");
		botonTB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {acercaDe();}});
		tbBarra.add(botonTB);
		btnCerrar = new JButton(new ImageIcon("cerrar.gif"));
		btnCerrar.setToolTipText("Salir");
		btnCerrar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disconnects only when a connection is open, so closing while offline goes
				// straight to exit.
				if(conectado)conectado = !desconectar();
				dispose();
				System.exit(0);
			}});
		tbBarra.add(btnCerrar);
		tbBarra.addSeparator(new Dimension(150,10));
		tbBarra.add(lblUsuarios);

		txtCharla = new JTextArea();
		txtCharla.setEditable(false); //Inhabilito la posibilidad de escribir
		txtCharla.setLineWrap(true); //Corte de lineas largas
		txtCharla.setWrapStyleWord(true); //Corte de lineas por palabra
		txtCharla.setToolTipText("Conversación en curso");
		scrCharla = new JScrollPane(txtCharla);
		scrCharla.setMinimumSize(new Dimension(100,50));
		lm = new DefaultListModel();
		lstConectados = new JList(lm); //Se agrega al constructor
		//La lista de clientes conectados contendra y mostrara la identificacion del cliente.
		lstConectados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstConectados.setToolTipText("Usuarios conectados");
		//(si se selecciona alguien del la lista, enviará un mensaje privado).
		lstConectados.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				Object seleccion = lstConectados.getSelectedValue();
				// run marks the user's own nickname with a ">> " prefix, so the check below stops
				// a private message to oneself.
				String nickdest = seleccion == null ? null : seleccion.toString();
				if(nickdest == null)return;
				if(nickdest.startsWith(">> "))return; //No se pueden enviar msgs a sí mismo
				String msg = JOptionPane.showInputDialog("Mensaje privado para "+nickdest);
				if(msg != null && !msg.trim().matches("")){
					// Builds the private-message request "/p"+nick+"\t"+text, e.g. selecting
					// "user1" and typing "hi" gives "/puser1\thi". postActionEvent then fires
					// actionPerformed with command "Enviar", which sends the field contents.
					txtEnvio.setText("/p"+lstConectados.getSelectedValue()+"\t"+msg);
					txtEnvio.postActionEvent();
				}
			}
		});
		scrConect = new JScrollPane(lstConectados);
		scrConect.setMinimumSize(new Dimension(50,50));

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(scrCharla);
		splitPane.setRightComponent(scrConect);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(490);
		splitPane.setDividerSize(10);
		splitPane.setBounds(2,45,600,360);

		txtEnvio = new JTextField();
		txtEnvio.setBounds(2,410,490,25);
		txtEnvio.addActionListener(this);
		txtEnvio.setActionCommand("Enviar"); //y no el texto escrito, que puede ser "Desconectar"
		txtEnvio.setToolTipText("Escriba aquí su mensaje");

		btnEnviar = new JButton("Enviar");
		btnEnviar.setEnabled(false);
		btnEnviar.setBounds(497,410,105,25);
		btnEnviar.setToolTipText("Presione aquí para enviar su mensaje");
		btnEnviar.addActionListener(this);

		// With a null layout, the setBounds calls on each component decide their positions and
		// sizes.
		getContentPane().setLayout(null);
		getContentPane().add(splitPane);
		getContentPane().add(txtEnvio);
		getContentPane().add(btnEnviar);
		getContentPane().add(tbBarra);

		addWindowListener(new CierroVentana());

		txtEnvio.requestFocus();
	}

	public void acercaDe(){
		JOptionPane.showMessageDialog(this, "RS Chat v1.0"+"\n\nDesarrollado por:\n"
			+"<< Martín Ferrer >>\npara el final de PPR.","Acerca de RS Chat",
			JOptionPane.INFORMATION_MESSAGE, new ImageIcon("usuarios.gif"));
	}

	/**
	 * A button with no explicit action command reports its label. So the connect button reports
	 * "Conectar..." or "Desconectar" depending on the label set by conectar and desconectar. Any
	 * other action while connected sends the trimmed field text; blank text is not sent.
	 */
	public void actionPerformed(ActionEvent evt){
		String texto;
		if (evt.getActionCommand().equals("Desconectar")){
			conectado = !desconectar();
			return;
		}
		if(conectado){
			texto = txtEnvio.getText();
			texto = texto.trim();
			if (texto.length() > 0){
				try{
					salida.writeUTF(texto);
					salida.flush();
				}
				catch (IOException e){	}
				txtEnvio.setText("");
			}
		}
		// The dialog is modal, so this call returns only after it is disposed, by which time
		// conectado has been updated.
		if (evt.getActionCommand().equals("Conectar...")) new ConectarDlg(this);
	}

	/**
	 * Each incoming message is either a list update or chat text. For example, "/cuser1" gives
	 * type 'c' and name "user1", which is added to the list, and "/duser1" removes it. The name
	 * gets the ">> " prefix when it equals the own nickname. Any other message is appended to the
	 * conversation. The user count label is refreshed after every list update, using the singular
	 * form when exactly one user is listed.
	 */
	public void run(){
		try{
			do{
				if(mensaje.startsWith("/")){
					char tipo = mensaje.charAt(1);
					mensaje = mensaje.substring(2);
					if(mensaje.equals(nick))mensaje = ">> "+mensaje;//Marca el propio apodo
					if(tipo == 'c')lm.addElement(mensaje); //Sumó después de recibirlo
					// Searches from the end and uses the prefixed form for the own nickname,
					// matching what was added.
					if(tipo == 'd')lm.remove(lm.lastIndexOf(mensaje)); //Sacó antes de enviarlo
					if(lm.getSize() == 1)
						lblUsuarios.setText("1 usuario conectado");
					else
						lblUsuarios.setText(lm.getSize()+" usuarios conectados");
				}
				else txtCharla.append(mensaje+"\n");
				mensaje = entrada.readUTF();
			}while (true);
		}
		catch(IOException e){
			conectado = !desconectar();
		}
	}

    //Método conectar()  //no es void, para decidir si se quedan apretados el Text y el boton conectar..
    public boolean conectar(String ipserv, int puerto, String nick){
		try{
			lblUsuarios.setText("Conectando...");
			servidor = new Socket(ipserv,puerto);
			entrada = new DataInputStream(new BufferedInputStream(
										 servidor.getInputStream()));
			salida = new DataOutputStream(new BufferedOutputStream(
										  servidor.getOutputStream()));
			lblUsuarios.setText("Registrandose...");
			//es mejor controlar el apodo desde el servidor, salvo todo el resto debe
			//ser transmitido de todos modos.
			do{ //mando el nick y espero respuesta
				nick.trim();
				salida.writeUTF(nick);
				salida.flush();
				mensaje = entrada.readUTF();
				// matches requires the whole reply to equal "/n", so chat text that merely starts
				// with "/n" does not trigger a new prompt.
				if (mensaje.matches("/n"))nick = JOptionPane.showInputDialog(this,
				"El apodo (nickname) elegido esta siendo usado por otro participante.\n"
				+"Elija otro por favor:","Apodo usado",JOptionPane.INFORMATION_MESSAGE);
				// A null nickname means the prompt was cancelled; the half-open connection is
				// closed before returning.
				if (nick == null){ desconectar(); return false; } //cancelo el nuevo apodo
			}while(mensaje.matches("/n")); //si me indica que el nick esta usado...
		/*Si por algún motivo, el socket del lado cliente se cierra, regenerándose el del
		   servidor para ese cliente, y no logro obtener los streams.*/
		}
		catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(this,
				"No se pudo encontrar el servidor "+ipserv+':'+puerto,"Error de conexión",
				JOptionPane.ERROR_MESSAGE);
			desconectar();
			return false;
		}
		catch (IOException e2) {
			JOptionPane.showMessageDialog(this,
				"No se pudo obtener E/S de la conexión","Error de E/S",
				JOptionPane.ERROR_MESSAGE);
			desconectar();
			return false;
		}
		// Stored only after acceptance; run compares incoming names against it to mark the own
		// entry.
		this.nick = nick;
		lblUsuarios.setText("Conectado.");
		// The receiver starts only after registration, so run never competes with the nickname
		// loop for replies.
		receptor = new Thread(this);
		receptor.start();
		setTitle("RS Chat - "+nick+" - Conectado a "+ipserv+":"+puerto);
		btnConectar.setIcon(new ImageIcon("desconectar.gif"));
		// Changing the label also changes the action command that actionPerformed tests, turning
		// the button into a disconnect button.
		btnConectar.setLabel("Desconectar");
		lblUsuarios.setEnabled(true);
		this.btnEnviar.setEnabled(true);
		return true;
	}

	/**
	 * Modal dialog that collects the server, port and nickname, and calls the outer conectar.
	 */
	class ConectarDlg extends JDialog
		implements ActionListener
	{
		private JLabel lblServ = new JLabel("Servidor:");
		private JLabel lblPto = new JLabel("Puerto:");
		private JLabel lblNick = new JLabel("Apodo (nickname):");
		private JTextField txtServ = new JTextField();
		private JTextField txtPto = new JTextField();
		private JTextField txtNick = new JTextField();
		private JButton btnConec = new JButton("Conectar");
		private JButton btnCancelar = new JButton("Cancelar");

		private JDialog dlgConectar;

		public ConectarDlg(JFrame origen)
		{
			// true makes the dialog modal, so show() in this constructor blocks until dispose.
			super(origen, "Conectar", true);

			lblServ.setBounds(5, 5, 120, 25);
			lblPto.setBounds(5, 35, 120, 25);
			lblNick.setBounds(5, 65, 120, 25);
			txtServ.setBounds(130, 5, 120, 25);
			txtPto.setBounds(130, 35, 120, 25);
			txtNick.setBounds(130, 65, 120, 25);
			btnConec.setBounds(15, 95, 100, 25);
			btnCancelar.setBounds(135, 95, 100, 25);

			btnConec.addActionListener(this);
			btnCancelar.addActionListener(this);

			txtServ.addActionListener(this);
			txtPto.addActionListener(this);
			txtNick.addActionListener(this);

			setSize(260, 150);
			setResizable(false);
			setLocationRelativeTo(origen);
			getContentPane().setLayout(null);
			getContentPane().add(lblServ);
			getContentPane().add(lblPto);
			getContentPane().add(lblNick);
			getContentPane().add(txtServ);
			getContentPane().add(txtPto);
			getContentPane().add(txtNick);
			getContentPane().add(btnConec);
			getContentPane().add(btnCancelar);
			show();
		}

		/**
		 * "Conectar" validates the input and connects; "Cancelar" just closes the dialog. Any
		 * other command comes from pressing Enter in a text field and moves focus from server to
		 * port, from port to nickname, and then to the connect button.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			if (evt.getActionCommand().equals("Conectar"))
			{
				if ((txtServ.getText().length()==0)||
					(txtPto.getText().length()==0)||
					(txtNick.getText().length()==0))
				{
					JOptionPane.showMessageDialog(this,"Debe ingresar todos los datos.");
				}
				else
				{
					int puerto;
					try{
						// Non-numeric input keeps the dialog open so the user can correct the
						// port.
						puerto=Integer.parseInt(txtPto.getText());
					}catch(NumberFormatException nfe){
						JOptionPane.showMessageDialog(this,"El puerto debe ser un número entero.");
						return;
					}
					// Writes the outer frame's flag directly, then closes the dialog whether or
					// not the connection succeeded.
					conectado = conectar(txtServ.getText(), puerto,
									 txtNick.getText());
					dispose();
				}
			}
			else
				if (evt.getActionCommand().equals("Cancelar"))
				{
					dispose();
				}
				else
					if (txtServ.isFocusOwner())
						txtPto.requestFocus();
					else
						if (txtPto.isFocusOwner())
							txtNick.requestFocus();
						else
							btnConec.requestFocus();
		}
	}


	/**
	 * Returns true unless closing or resetting throws, and callers store the negation in
	 * conectado. It can run twice for one connection, once from the UI and once from the
	 * receiver's catch. On the second call servidor is already null, so only the UI reset repeats.
	 */
	public boolean desconectar(){
		try{
			if(servidor != null)servidor.close();
			entrada=null; salida=null;
			// Empties the user list so a later connection rebuilds it from the server's "/c"
			// messages.
			servidor=null; receptor=null; lm.clear();
			setTitle("RS Chat");
			btnConectar.setIcon(new ImageIcon("conectar.gif"));
			btnConectar.setLabel("Conectar...");
			lblUsuarios.setEnabled(false);
			lblUsuarios.setText("Desconectado");
			btnEnviar.setEnabled(false);
			return true;
		}catch(Exception ex){ return false; }
	}

	class CierroVentana extends WindowAdapter
	{
		/**
		 * The window close button goes through the same disconnect-and-exit path as the toolbar's
		 * exit button.
		 */
		public void windowClosing(WindowEvent e){ btnCerrar.doClick(); }
	}

	public static void main(String[] args) {
		Cliente ventana = new Cliente();
		// Fixed size chosen so the absolutely positioned components fit.
		ventana.setSize(610,463);
		ventana.setResizable(false);
		ventana.setTitle("RS Chat");
		ventana.setVisible(true);
	}
}
