package com.nordenia.stencil.lib.core.executor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Executor {

	//El cliente del executor funcionará como un call-forward, solo colocando
	//llamadas en una cola
	
	//Sólo fabricar un thread si el anterior se terminó de procesar
	//Matar al thread si no hay comandos
	
    private ExecutorThread thread;
    private Queue<Command> queue = new ConcurrentLinkedQueue<Command>();
	
	/**
	 * Commands run one at a time, in the order added, on a single low-priority thread that is
	 * started here only when none is active.
	 */
	public synchronized void add(Command command) {
		
		//Colocarlo al final de la cola
		queue.offer(command);
		
		//Iniciar el executor
		if (thread == null) { 
		   thread = new ExecutorThread();
		   thread.setPriority(Thread.MIN_PRIORITY);
		   thread.start();
		}
	}	
	
	private class ExecutorThread extends Thread {
		
		@Override
	    public void run() {
			
			while (true) {
				Command command;
				synchronized (Executor.this) {
					command = queue.poll();
					if (command == null) {
						//Ya no hay más comandos, matar al executor
						thread.interrupt();
						try {
							thread.join();
						} 
						catch (InterruptedException e) {
						}	
						thread = null;
						break;
					}
				}
				
				try {
					command.execute();
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
			}			
	    }
	}

}
