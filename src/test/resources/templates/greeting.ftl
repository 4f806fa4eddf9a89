Olá ${name}!
