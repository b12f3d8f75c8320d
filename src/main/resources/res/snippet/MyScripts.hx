package scripts;

[YOUR_CLASSES]
/**
 * Imports every behaviour's class, so that each is compiled into the game and can be made by name.
 */
class MyScripts
{
}
