import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class ServidorHilo extends Thread{    
	private Socket cliente = null;    
	private DataInputStream entrada = null;    
	private DataOutputStream salida = null;    
	private static Vector conectados = new Vector();
	//defino todo fuera de run() par que permanezcan aun cuando lo haya abandonado
	private String nick;
	
	public ServidorHilo(Socket cliente)
	throws IOException{
		super(cliente.getInetAddress().toString());
		this.cliente = cliente;
		// Lectura de datos        
		entrada = new DataInputStream(new BufferedInputStream(cliente.getInputStream()));
		salida = new DataOutputStream(new BufferedOutputStream(cliente.getOutputStream()));
	}  
	
	public void run(){    
		try{
			/*Evitar que se duplique el nick*/
			boolean repetido = true;
			do{
				nick = entrada.readUTF();
				if(buscarnick(nick) != null)
					transmitir("/n", this);
				else
					repetido = false;
			}while(repetido);
			transmitir(" >> "+nick+" se ha unido al chat.", null);
			transmitir("/c"+nick, null); //para indicar que es un usuario conectado
			//debe estar antes del DO, para poder enviar listado de clientes conect.
			conectados.addElement(this);
			transmitir("", this); //para mandarme a mi el listado de los demas usuarios
			do{          
				// Lectura de datos
				String ent = entrada.readUTF(); 
				if (ent.startsWith("/p") && ent.indexOf("\t") != -1){
					//formato: "/p"+nickdest+"\t"+msg
					String nickdest = ent.substring(2, ent.indexOf("\t"));
					String msg = ent.substring(ent.indexOf("\t")+1);
					ServidorHilo dest = buscarnick(nickdest);
					if(dest == null)
						transmitir(">> No se pudo entregar el mensaje privado a "+nickdest, this);
					else{
						transmitir("- Privado de "+nick+": "+msg, dest);
						transmitir("- Privado para "+nickdest+": "+msg, this);
					}
					ent = "";
				}
				else
					transmitir(nick+": "+ent, null); //null, para que se envíe a todos
				}while(true);
			}  // Desconexion del cliente y eliminación del vector   
			catch (IOException ioe){
				return;
			}
		finally{
			//solo se anuncia la salida de quien llego a unirse al chat
			if(conectados.removeElement(this)){
				transmitir("/d"+nick, null); //para indicar que es un usuario desconectado
				transmitir(" >> "+nick+" ha dejado el chat.", null);
			}
			System.out.println("Se desconect¢ "+cliente.getInetAddress());
			try{
			entrada.close();
			salida.close();
			cliente.close();
			}catch(IOException e){}
		}
	}  

	// Función buscar un cliente, de la lista conectados
	public ServidorHilo buscarnick(String n){
		ServidorHilo cl;
		for (Enumeration con = conectados.elements(); con.hasMoreElements();){
			cl = (ServidorHilo)con.nextElement();
			if(n.equals(cl.nick)) return cl;
		} 
		return null;    
	}  // Función broadcast, envía mensages  
	
	private static synchronized void transmitir(String mensaje, ServidorHilo sh){      
		ServidorHilo ctes;
		for (Enumeration conect = conectados.elements(); conect.hasMoreElements();) {
			ctes = (ServidorHilo) conect.nextElement();
			if(sh ==  null){//escribo en el de todos [broadcast]
				try { ctes.salida.writeUTF(mensaje);
					ctes.salida.flush(); }
			catch (IOException ioe) { ctes.stop(); }
			}
			else{
				try{
					if (mensaje==""){
						sh.salida.writeUTF("/c"+ctes.nick);
						sh.salida.flush();
					}else{ //envio mensaje a uno solo, si me falla el usuario debo avisarle
						sh.salida.writeUTF(mensaje);
						sh.salida.flush();
						return;
					}
				}catch(IOException ioe) {
				}
			}
		}
	}
}
