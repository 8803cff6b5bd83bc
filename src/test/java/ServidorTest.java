/*
 * Tests the server's line protocol through Usuario sockets. "/c" lists connected users, "/d"
 * announces a departure, "/n" rejects a nick in use, and "/p" followed by a name, a tab and text
 * sends a private message. `esperar` skips lines until the expected one arrives.
 */
import org.junit.After;
import org.junit.Test;

//Pruebas del Servidor real, con usuarios que hablan por socket
public class ServidorTest{
	/**
	 * Waiting for the server threads keeps one test's users out of the next.
	 */
	@After
	public void cerrar() throws Exception{
		Usuario.cerrarTodos();
	}

	@Test
	public void unirseYSalir() throws Exception{
		Usuario ana = Usuario.unirse("Ana");
		Usuario beto = new Usuario("Beto");
		beto.esperar("/cAna"); //el recien llegado recibe a todos, el incluido
		beto.esperar("/cBeto");
		ana.esperar(" >> Beto se ha unido al chat.");
		ana.esperar("/cBeto");
		beto.cerrar();
		ana.esperar("/dBeto");
		ana.esperar(" >> Beto ha dejado el chat.");
	}

	@Test
	public void apodoUsado() throws Exception{
		Usuario.unirse("Carla");
		Usuario otro = new Usuario("Carla");
		// "/n" asks for another nick; the next line sent is taken as that nick.
		otro.esperar("/n");
		otro.enviar("Dario");
		otro.esperar("/cCarla");
		otro.esperar("/cDario");
	}

	@Test
	public void mensajesPublicosYPrivados() throws Exception{
		Usuario eva = Usuario.unirse("Eva");
		Usuario fede = Usuario.unirse("Fede");
		eva.enviar("hola");
		fede.esperar("Eva: hola");
		eva.esperar("Eva: hola");
		eva.enviar("/pFede\tsecreto");
		fede.esperar("- Privado de Eva: secreto");
		eva.esperar("- Privado para Fede: secreto");
		eva.enviar("/psin tabulador"); //no es privado: va a todos
		eva.esperar("Eva: /psin tabulador");
		eva.enviar("/pNadie\tsecreto");
		// An unknown recipient gets a failure notice back.
		eva.esperar(">> No se pudo entregar el mensaje privado a Nadie");
	}
}
