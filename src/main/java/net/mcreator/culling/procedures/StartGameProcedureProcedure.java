/*
 * Starts a match from the given entity, on the server only. It sets gamestart to true, which stops
 * the lobby reminders, clears Zone and syncs both values. It then runs a fixed list of commands in
 * array order through one elevated source.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class StartGameProcedureProcedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		{
			Entity _ent = entity;
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				// These world variables are written and synced before any command runs.
				CullingModVariables.WorldVariables.get(world).gamestart = true;
				CullingModVariables.WorldVariables.get(world).Zone = false;
				CullingModVariables.WorldVariables.get(world).syncData(world);
				// One source for all commands, so relative positions stay where the entity was before spreadplayers
				CommandSourceStack _source = _ent.m_20203_().m_81325_(4).m_81324_();
				// Order matters here. The objectives are added before they are displayed. The
				// border is centred at 0 0 with width 2000, so spreadplayers with a maximum range
				// of 1000 from 0 0 stays inside it. Survival mode is set last.
				String[] _commands = {"stopsound @a record culling:characterselect",
						"scoreboard objectives add TeamLivesP dummy \"Player Lives\"",
						"scoreboard objectives add TeamLives dummy \"Team Lives\"",
						"scoreboard objectives setdisplay sidebar TeamLives", "time set 15000", "worldborder center 0 0",
						"worldborder set 2000", "spreadplayers 0 0 400 1000 true @a", "playerTrackerfix", "CZSetupbeds",
						"CZGrade2", "advancement grant @a only jujutsucraft:fame_1",
						"advancement grant @a only jujutsucraft:fame_special", "CZGradeCap on",
						"title @a title {\"text\":\"Let the games begin\",\"color\":\"green\"}",
						"advancement grant @a only jujutsucraft:sorcerer_grade_2", "give @a culling:augment_trader",
						"give @a[team=team1] culling:team_teleport 1", "give @a[team=team2] culling:team_teleport_2 1",
						"give @a[team=team3] culling:team_teleport_3 1", "give @a[team=team4] culling:team_teleport_4 1",
						"playsound culling:startgame1 record @a ~ ~ ~ 0.3 1",
						"scoreboard objectives setdisplay list TeamLivesP", "gamerule doMobSpawning true",
						"gamerule jujutsuPVP false", "gamemode survival @a"};
				for (String _command : _commands)
					_ent.m_20194_().m_129892_().m_230957_(_source, _command);
			}
		}
	}
}
