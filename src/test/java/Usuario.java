import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

//Usuario de prueba: habla con el Servidor real por socket, como lo hace Cliente
public class Usuario{
	private static boolean servidorArrancado = false;
	private static ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
	private Socket socket;
	private DataInputStream entrada;
	private DataOutputStream salida;

	//Servidor.main toma el puerto 8189 y sale si no puede: se arranca una vez por JVM
	public static synchronized void arrancarServidor() throws Exception{
		if(servidorArrancado) return;
		Thread servidor = new Thread(() -> {
			try{ Servidor.main(new String[0]); }catch(IOException e){}
		});
		servidor.setDaemon(true);
		servidor.start();
		servidorArrancado = true;
		for(int i = 0; ; i++){ //espero a que escuche
			try{ new Socket("localhost", 8189).close(); return; }
			catch(IOException e){ if(i == 50) throw e; Thread.sleep(100); }
		}
	}

	public Usuario(String nick) throws Exception{
		arrancarServidor();
		socket = new Socket("localhost", 8189);
		socket.setSoTimeout(5000);
		entrada = new DataInputStream(socket.getInputStream());
		salida = new DataOutputStream(socket.getOutputStream());
		usuarios.add(this);
		enviar(nick);
	}

	//Se une al chat y espera estar en el listado de conectados
	public static Usuario unirse(String nick) throws Exception{
		Usuario u = new Usuario(nick);
		u.esperar("/c"+nick);
		return u;
	}

	public void enviar(String texto) throws IOException{
		salida.writeUTF(texto);
		salida.flush();
	}

	//Lee hasta recibir la linea esperada; si no llega, falla por tiempo
	public void esperar(String linea) throws IOException{
		while(!entrada.readUTF().equals(linea));
	}

	public void cerrar() throws IOException{
		socket.close();
	}

	//Cierra todos y espera a que el Servidor los despida, para no mezclar pruebas
	public static void cerrarTodos() throws Exception{
		for(Usuario u : usuarios) u.cerrar();
		usuarios.clear();
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t instanceof ServidorHilo) t.join(5000);
	}
}
